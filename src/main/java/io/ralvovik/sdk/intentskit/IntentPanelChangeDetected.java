/*
 * Callback for a change in the intent themes; it carries no data.
 */
package io.ralvovik.sdk.intentskit;

/**
 * Told when the intent themes have been (re)loaded from the database.
 */
public interface IntentPanelChangeDetected {
    void dataReceived();
}
