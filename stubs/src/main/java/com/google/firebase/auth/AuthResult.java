// Stand-in for the Firebase client: the result of a sign-in.
package com.google.firebase.auth;

/**
 * Declares none of Firebase's getters, such as getUser.
 */
public interface AuthResult {
}
