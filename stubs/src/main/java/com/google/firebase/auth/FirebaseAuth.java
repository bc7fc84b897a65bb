// Stand-in for the Firebase client: sign-in with a custom token always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return new FirebaseAuth();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return new Task<AuthResult>(new AuthResult() {
        });
    }
}
