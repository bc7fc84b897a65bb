// Stand-in for the Firebase client: the database at the app's database URL.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    private final String databaseUrl;

    private FirebaseDatabase(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        // A new instance on every call; Firebase keeps one per app.
        return new FirebaseDatabase(app.getOptions().getDatabaseUrl());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(databaseUrl.replaceAll("/+$", ""), "");
    }
}
