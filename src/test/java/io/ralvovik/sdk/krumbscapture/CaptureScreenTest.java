/*
 * Launches the example host with the capture screen and inspects the camera fragment's views: two
 * intent themes, the category tabs, the emoji labels and the three camera controls. It then
 * rebuilds a theme's panels while the RealtimeDatabase domain is cleared, reloads another theme
 * into a pager with no adapter, and checks that the action bar follows the camera's visibility and
 * that back press removes the capture. camera and restartCapture are also imported by
 * CaptureControlsTest.
 */
package io.ralvovik.sdk.krumbscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.api.RealtimeDatabase;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.krumbscapture.fragment.IntentPanelFragment;
import io.ralvovik.sdk.krumbscapture.fragment.IntentThemeFragment;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.krumbscapture.intent.IntentAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The capture screen from the example host, and back press. Each class launches the host once: the SDK keeps one app in its singletons. */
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
        // There are two themes, and the second page is titled travel.
        assertEquals(2, themes.getAdapter().getCount());
        assertEquals("travel", themes.getAdapter().getPageTitle(1).toString());
        // Only the first three tab labels are compared, so further categories do not matter.
        assertEquals(texts(screen, R.id.intnet_panel_tab_textview).subList(0, 3), list("Mood", "Food", "Fitness"));
        assertTrue(texts(screen, R.id.intent_label).contains("Happy"));
        TextView themeName = (TextView) screen.findViewById(android.R.id.text1);
        assertEquals("demo-app", themeName.getText().toString());
        for (int id : new int[] {R.id.swap_camera_image, R.id.camera_flash_mode_image, R.id.camera_audio_rec_mode_image}) {
            assertTrue(screen.findViewById(id).isShown());
        }

        // Panels rebuilt and resumed while the domain is read anew fill, on the middle entry, and keep a picked entry over a pause.
        Field domain = RealtimeDatabase.class.getDeclaredField("domainName");
        domain.setAccessible(true);
        // Reflection sets the singleton's private domainName to null before the reload.
        domain.set(RealtimeDatabase.getInstance(), null);
        IntentThemeFragment theme = (IntentThemeFragment) ((IntentAdapter) themes.getAdapter()).getItem(0);
        theme.reload("demo-app");
        // runUntil drives the main loop until the reloaded theme shows the Happy label.
        assertTrue(ExampleLauncher.runUntil(() -> texts(theme.getView(), R.id.intent_label).contains("Happy")));
        IntentPanelFragment mood = theme.intentPanelViewController().entries().get(0).intentPanelFragment;
        // Of the three image URLs, index 1 is the middle one.
        assertEquals(3, mood.getArguments().getStringArray("intent_img_urls").length);
        assertEquals(1, mood.getArguments().getInt("selected_intent_img_index"));
        ((ViewGroup) mood.getView()).getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A touch-down on the third emoji picks it, and that pick must still show its border after
        // a pause and resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ((ViewGroup) mood.getView()).getChildAt(2).findViewById(R.id.emoji_border).getVisibility());

        // Reloading another theme into a pager that lost its adapter.
        ViewPager panels = (ViewPager) theme.getView().findViewById(R.id.intent_panel_viewpager);
        // An extra child fragment is added as well, and reloading travel must install a fresh
        // adapter with one page per travel category.
        panels.setAdapter(null);
        theme.getChildFragmentManager().beginTransaction().add(new Fragment(), null).commitNow();
        theme.reload("travel");
        assertEquals(RalvovikSDK.intentsManager().intentCategories("travel").size(), panels.getAdapter().getCount());
        // The theme's name view and its panel config must both switch to travel.
        theme.displayThemeName();
        assertEquals("travel", ((TextView) theme.getView().findViewById(android.R.id.text1)).getText().toString());
        assertSame(RalvovikSDK.intentsManager().intentPanelConfig("travel"), theme.getIntentPanelConfig());

        // The host's action bar shows while the camera is hidden.
        ActionBar bar = activity.getSupportActionBar();
        // The bar is hidden while the camera is shown, appears once the camera is hidden and the
        // loop is idled, and hides again when the camera returns.
        assertFalse(bar.isShowing());
        activity.getSupportFragmentManager().beginTransaction().hide(camera(activity)).commitNow();
        PhotoPreviewTest.idle(500);
        assertTrue(bar.isShowing());
        activity.getSupportFragmentManager().beginTransaction().show(camera(activity)).commitNow();
        assertFalse(bar.isShowing());

        // The first back press is consumed and removes every capture fragment. With nothing left,
        // the second returns false.
        assertTrue(RalvovikSDK.onBackPress(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(RalvovikSDK.onBackPress(activity));
    }

    static KCameraFragment camera(ExampleActivity activity) {
        // Returns null when no fragment with that tag is attached.
        return (KCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("camera_fragment_tag");
    }

    static void restartCapture(ExampleActivity activity) throws InterruptedException {
        final KCameraFragment old = camera(activity);
        // Starts a new capture in the old fragment's container. Comparing against old stops the
        // wait from ending on the fragment being replaced.
        RalvovikSDK.startCapture(old.getId(), activity, activity);
        assertTrue(ExampleLauncher.runUntil(() -> camera(activity) != null && camera(activity) != old && camera(activity).getView() != null));
    }

    /**
     * Walks the view tree depth-first and returns, in layout order, the text of every TextView
     * with that id.
     */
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
