package io.ralvovik.sdk.krumbscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the capture screen from the example host, and back press. Each class launches the host once: the SDK keeps one app in its singletons. */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void captureScreenShowsThemesCategoriesEmojisAndControls() throws Exception {
        ExampleActivity activity = ExampleLauncher.launch(true);
        View screen = camera(activity).getView();
        ViewPager themes = (ViewPager) screen.findViewById(R.id.intent_theme_viewpager);
        assertEquals(2, themes.getAdapter().getCount());
        assertEquals("travel", themes.getAdapter().getPageTitle(1).toString());
        assertEquals(texts(screen, R.id.intnet_panel_tab_textview).subList(0, 3), list("Mood", "Food", "Fitness"));
        assertTrue(texts(screen, R.id.intent_label).contains("Happy"));
        TextView themeName = (TextView) screen.findViewById(android.R.id.text1);
        assertEquals("demo-app", themeName.getText().toString());
        for (int id : new int[] {R.id.swap_camera_image, R.id.camera_flash_mode_image, R.id.camera_audio_rec_mode_image}) {
            assertTrue(screen.findViewById(id).isShown());
        }

        assertTrue(RalvovikSDK.onBackPress(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(RalvovikSDK.onBackPress(activity));
    }

    static KCameraFragment camera(ExampleActivity activity) {
        return (KCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("camera_fragment_tag");
    }

    static void restartCapture(ExampleActivity activity) throws InterruptedException {
        final KCameraFragment old = camera(activity);
        RalvovikSDK.startCapture(old.getId(), activity, activity);
        assertTrue(ExampleLauncher.runUntil(() -> camera(activity) != null && camera(activity) != old && camera(activity).getView() != null));
    }

    private static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }
}
