/*
 * Supplies the IntentPanelConfig that an IntentPanelFragment is set up with.
 */
package io.ralvovik.sdk.krumbscapture.intent;

import io.ralvovik.sdk.krumbscapture.fragment.IntentPanelFragment;

public interface IntentPanelConfigurationProvider {
    IntentPanelFragment.IntentPanelConfig getIntentPanelConfig();
}
