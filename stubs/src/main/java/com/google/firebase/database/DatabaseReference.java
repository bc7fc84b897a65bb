// Stand-in for the Firebase client: reads a location over the REST shape, GET <databaseUrl>/<path>.json.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseReference {
    private static final Set<ValueEventListener> LISTENING =
            Collections.newSetFromMap(new ConcurrentHashMap<ValueEventListener, Boolean>());

    private final String databaseUrl;
    private final String path;

    DatabaseReference(String databaseUrl, String path) {
        this.databaseUrl = databaseUrl;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String relative = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(databaseUrl, path.isEmpty() ? relative : path + "/" + relative);
    }

    /**
     * Reads once over HTTP; unlike Firebase, later changes never reach the listener, though it
     * stays registered until removeEventListener.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LISTENING.add(listener);
        read(listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        read(listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        LISTENING.remove(listener);
    }

    private void read(final ValueEventListener listener, final boolean persistent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonNode node = null;
                IOException failure = null;
                try {
                    node = fetch();
                } catch (IOException e) {
                    failure = e;
                }
                final JsonNode tree = node;
                final IOException error = failure;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (persistent && !LISTENING.contains(listener)) {
                            return;
                        }
                        if (error != null) {
                            listener.onCancelled(new DatabaseError(error));
                        } else {
                            listener.onDataChange(new DataSnapshot(DataSnapshot.lastSegment(path), tree));
                        }
                    }
                });
            }
        }).start();
    }

    private JsonNode fetch() throws IOException {
        // The request carries no credentials, so signing in through FirebaseAuth has no effect on
        // it, whereas Firebase reads as the signed-in user.
        HttpURLConnection connection = (HttpURLConnection) new URL(databaseUrl + "/" + path + ".json").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return DataSnapshot.MAPPER.readTree(in);
        } finally {
            connection.disconnect();
        }
    }
}
