/*
 * The three audio states of capture: on, off and recording.
 */
package io.ralvovik.sdk.krumbscapture.audio;

public enum RalvovikAudioMode {
    AUDIO_MODE_ON,
    AUDIO_MODE_OFF,
    AUDIO_MODE_RECORDING
}
