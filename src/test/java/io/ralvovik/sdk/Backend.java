/*
 * Test helper that starts one BackendServer per JVM and points RemoteUtils at it through the
 * backend system property. It also initializes RalvovikSDK with a fixed app id and client key, and
 * provides await for polling asynchronous results on the Robolectric main looper.
 */
package io.ralvovik.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.ralvovik.sdk.stub.BackendServer;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The backend stand-in, started once for the test JVM, with the SDK pointed at it. */
public final class Backend {
    public static final String APP_ID = "demo-app";
    public static final String CLIENT_KEY = "demo-client-key-7f3a9c";
    private static BackendServer server;

    /**
     * synchronized so that callers on different threads share a single server.
     */
    public static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
        }
        // The property is set on every call, not only when the server is created, so each caller
        // leaves the SDK pointed at this server.
        System.setProperty(RemoteUtils.BACKEND_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /** Starts the backend and initializes the SDK with its example app. */
    public static void initialize() throws Exception {
        start();
        RalvovikSDK.initialize(RuntimeEnvironment.getApplication(), APP_ID, CLIENT_KEY);
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Idling the main looper runs the callbacks posted there; the sleep gives background
        // threads time to progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition that turns true at the
        // deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
