/*
 * Supplies the IntentIconTouchListener to the object that implements this interface.
 */
package io.ralvovik.sdk.krumbscapture.intent;

public interface IntentTouchListenerProvider {
    IntentIconTouchListener getTouchListener();
}
