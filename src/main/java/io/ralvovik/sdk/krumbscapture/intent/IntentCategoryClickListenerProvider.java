/*
 * Supplies an IntentCategoryClickListener; FragmentUtils.getParent can find an implementer among a
 * fragment's parents or its activity.
 */
package io.ralvovik.sdk.krumbscapture.intent;

public interface IntentCategoryClickListenerProvider {
    IntentCategoryClickListener getIntentClickListener();
}
