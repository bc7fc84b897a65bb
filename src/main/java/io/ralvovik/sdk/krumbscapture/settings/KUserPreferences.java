/*
 * Immutable capture settings made by KUserPreferencesBuilder: the builder collects values, and
 * build passes them to the private constructor, which copies them into final fields.
 */
package io.ralvovik.sdk.krumbscapture.settings;

/**
 * Capture settings the host app hands to RalvovikSDK.setUserPreferences. Create it with
 * KUserPreferencesBuilder.
 */
public class KUserPreferences {

    private final boolean audioRecordingEnabled;

    private KUserPreferences(KUserPreferencesBuilder builder) {
        this.audioRecordingEnabled = builder.audioRecordingEnabled;
    }

    public boolean isAudioRecordingEnabled() {
        return audioRecordingEnabled;
    }

    public static class KUserPreferencesBuilder {

        /**
         * Audio recording stays off unless audioRecordingEnabled(true) is called before build.
         */
        private boolean audioRecordingEnabled = false;

        public KUserPreferencesBuilder() {
        }

        public KUserPreferencesBuilder audioRecordingEnabled(boolean enabled) {
            this.audioRecordingEnabled = enabled;
            // Returns the same builder so calls can be chained.
            return KUserPreferencesBuilder.this;
        }

        public KUserPreferences build() {
            return new KUserPreferences(KUserPreferencesBuilder.this);
        }
    }
}
