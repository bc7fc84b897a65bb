/*
 * Turns a finger lift on an intent icon into an intent selection. It reads the intent, category
 * and theme names from the icon's view tags and resolves them through the SDK intents manager to a
 * category and an emoji. It then hands the selection to the camera fragment and to the sensor
 * controller. The three selection fields hold the most recent choice between touches and are
 * exposed through getters.
 */
package io.ralvovik.sdk.krumbscapture.intent;

import android.view.MotionEvent;
import android.view.View;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.intentskit.IntentEmoji;
import io.ralvovik.sdk.intentskit.IntentsManager;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.sensors.SensorController;

public class IntentIconTouchListener implements View.OnTouchListener{
    protected IntentCategory selectedIntentCategory = null;
    protected String selectedIntentName = null;
    protected IntentEmoji selectedIntentEmoji = null;
    private KCameraFragment kCamera;

    public IntentIconTouchListener(KCameraFragment kCameraFragment) {
        kCamera = kCameraFragment;
    }

    /**
     * If the intents manager is absent or either name is null, all three fields keep the previous
     * selection. The theme name is passed on as given.
     */
    protected void setSelectedIntentEmoji(String intentName, String catName, String themeName){
        IntentsManager intentsManager = RalvovikSDK.intentsManager();
        if(intentsManager != null && catName != null && intentName != null) {
            selectedIntentName = intentName;
            selectedIntentCategory = intentsManager.intentCategory(themeName, catName);
            // The emoji is looked up only when the theme and category resolve to a known category,
            // and is cleared otherwise.
            selectedIntentEmoji = null;
            if (selectedIntentCategory != null) {
                selectedIntentEmoji = selectedIntentCategory.getIntents().intentEmojiForIntent(intentName);
            }
        }
    }

    public String getSelectedIntentName() {
        return selectedIntentName;
    }

    public IntentCategory getSelectedIntentCategory() {
        return selectedIntentCategory;
    }

    public IntentEmoji getSelectedIntentEmoji() {
        return selectedIntentEmoji;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_UP acts. Down, move and cancel events fall through to the default case and
        // change nothing.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                String selectedIntent = (String)view.getTag(R.id.ralvovik_intent_name);
                // This local shadows the field of the same name. The field itself is set through
                // setSelectedIntentEmoji.
                String selectedIntentCategory = (String)view.getTag(R.id.ralvovik_intent_category_name);
                String selectedThemeName = (String)view.getTag(R.id.ralvovik_intent_theme_name);

                // Icons built without all three tags fail loudly here instead of producing a
                // partial selection.
                if(selectedIntent == null || selectedIntentCategory == null || selectedThemeName == null) {
                    throw new AssertionError("Intent Name or Category or Theme  Missing");
                }

                // This must run first, because the two calls below read the fields it fills
                // through the getters.
                setSelectedIntentEmoji(selectedIntent, selectedIntentCategory, selectedThemeName);
                kCamera.handlePhotoClick(getSelectedIntentCategory(), getSelectedIntentName(), getSelectedIntentEmoji());
                SensorController.getInstance().setIntents(getSelectedIntentCategory(), getSelectedIntentEmoji(), getSelectedIntentName());

                break;
            default:
                break;
        }

        // Returning true for every event keeps this view receiving the gesture after ACTION_DOWN,
        // so the ACTION_UP case is reached.
        return true;
    }
}
