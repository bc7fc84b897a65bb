// Stand-in for the Firebase client: sign-in accepts only the custom tokens the backend issues.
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
        // Checks only the prefix; Firebase verifies the token with its servers.
        if (token == null || !token.startsWith("custom.")) {
            return new Task<AuthResult>(new IllegalArgumentException("The custom token format is incorrect"));
        }
        return new Task<AuthResult>(new AuthResult() {
        });
    }
}
