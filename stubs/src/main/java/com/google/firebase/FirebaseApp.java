// Stand-in for the Firebase client: an app holding its options.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // Registers nothing; Firebase throws if the default app already exists.
        return new FirebaseApp(options);
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
