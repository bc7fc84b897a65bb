/*
 * Checks how intent panel configurations style the camera screen. The test reads the default bar
 * color and checks the builder's hex parsing. It then sets one styled configuration under an
 * unknown theme name and under the default theme, and restarts capture so the screen is rebuilt
 * with it. The bar, an unselected tab and the intent label must carry the styled colors, while the
 * "travel" theme keeps a white label color.
 */
package io.ralvovik.sdk.krumbscapture;

import static org.junit.Assert.assertEquals;
import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.camera;
import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.restartCapture;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.KIntentPanelConfiguration;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Panel styling. Each class launches the host once: the SDK keeps one app in its singletons. */
@RunWith(RobolectricTestRunner.class)
public class PanelStylingTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void panelConfigurationStylesItsThemeOnly() throws Exception {
        ExampleActivity activity = ExampleLauncher.launch(true);
        // Defaults come from the SDK without any configuration set by the test.
        KIntentPanelConfiguration defaults = RalvovikSDK.getIntentPanelViewConfigurationDefaults();
        assertEquals(Color.parseColor("#059c7b"), defaults.getIntentPanelBarColor());
        // A builder given only a bar color parses "#ffffff" to Color.WHITE.
        assertEquals(Color.WHITE, new KIntentPanelConfiguration.KIntentPanelConfigurationBuilder().intentPanelBarColor("#ffffff").build().getIntentPanelBarColor());

        KIntentPanelConfiguration styled = new KIntentPanelConfiguration.KIntentPanelConfigurationBuilder()
                .intentPanelBarColor("#3366cc")
                .intentPanelTextStyle("Roboto-Regular.ttf", Typeface.NORMAL, "16sp", "#ffeb3b")
                .intentEmojiTextStyle("Roboto-Regular.ttf", Typeface.NORMAL, "12sp", "#ff0000")
                .build();
        // Setting a configuration for a theme name that does not exist must not affect anything
        // checked later; only the default theme's settings show up on screen.
        RalvovikSDK.setIntentPanelConfiguration("no-such-theme", styled);
        RalvovikSDK.setIntentPanelConfiguration(RalvovikSDK.defaultThemeName(), styled);
        // The camera fragment is rebuilt so the configuration reaches newly created views.
        restartCapture(activity);

        View screen = camera(activity).getView();
        // The bar color is read from the tabs' parent. It is expected to be the configured color
        // with alpha 0.8 applied through Utils.addAlpha, not the opaque value.
        View bar = (View) screen.findViewById(R.id.intent_panel_tabs).getParent();
        assertEquals(Utils.addAlpha(Color.parseColor("#3366cc"), 0.8f), ((ColorDrawable) bar.getBackground()).getColor());
        // Child 0 of the tab strip is taken as an unselected tab, and its child 1 as the title
        // that takes the panel text color.
        TextView unselectedTab = (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.intent_panel_tabs)).getChildAt(0)).getChildAt(1);
        assertEquals(Color.parseColor("#ffeb3b"), unselectedTab.getCurrentTextColor());
        TextView label = (TextView) screen.findViewById(R.id.intent_label);
        assertEquals(Color.parseColor("#ff0000"), label.getCurrentTextColor());
        // A theme that was never configured keeps a white intent label.
        assertEquals(Color.WHITE, RalvovikSDK.intentsManager().intentPanelConfig("travel").getIntentLabelTextColor());
    }

}
