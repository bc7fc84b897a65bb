/*
 * Each test starts from @Before, which initializes the SDK against the backend server and waits
 * until the ready callback has fired once, so every test sees loaded themes. The tests check the
 * loaded theme list and id generation, the immediate callback for a late registration, and lookups
 * of themes, categories and intent maps by name.
 */
package io.ralvovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.ralvovik.sdk.intentskit.IntentTheme;
import io.ralvovik.sdk.intentskit.IntentsManager;
import io.ralvovik.sdk.utils.IdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Initialize against the backend stand-in, the ready callback, theme lookup. */
@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    private final AtomicInteger ready = new AtomicInteger();

    @Before
    public void initialize() throws Exception {
        // This runs before every test; Backend.start reuses the server that is already running.
        Backend.initialize();
        RalvovikSDK.setKCaptureReadyCallback(ready::incrementAndGet);
        Backend.await(() -> ready.get() > 0);
    }

    @Test
    public void initializeSyncsThemesAndFiresTheReadyCallback() throws Exception {
        assertTrue(RalvovikSDK.isSDKInitialized());
        assertTrue(RalvovikSDK.intentsManager().IsIntentsInitialized());
        List<String> names = new ArrayList<>();
        for (IntentTheme theme : RalvovikSDK.intentsManager().intentThemes()) {
            names.add(theme.getTheme_name());
        }
        // Themes are expected in this order: the app's own theme first, then travel.
        assertEquals(Arrays.asList("demo-app", "travel"), names);

        // Ids are requested only after custom places are enabled.
        Backend.await(RalvovikSDK::isCustomPlaceEnabled);
        AtomicLong first = new AtomicLong(-1), second = new AtomicLong(-1);
        IdGenerator.getInstance().getId((id, e) -> first.set(id));
        IdGenerator.getInstance().getId((id, e) -> second.set(id));
        Backend.await(() -> first.get() >= 0 && second.get() >= 0);
        assertTrue(first.get() > 0);
        // The two callbacks may finish in either order, hence the absolute difference; a
        // difference of 1 means consecutive ids.
        assertEquals(1, Math.abs(second.get() - first.get()));
    }

    @Test
    public void callbackSetAfterTheLoadFiresAtOnce() {
        AtomicInteger late = new AtomicInteger();
        RalvovikSDK.setKCaptureReadyCallback(late::incrementAndGet);
        // Asserted without idling the looper: a callback registered after loading runs during the
        // setter call.
        assertEquals(1, late.get());
    }

    @Test
    public void themeLookupFollowsTheDatabase() {
        IntentsManager intents = RalvovikSDK.intentsManager();
        String theme = RalvovikSDK.defaultThemeName();
        // The default theme is named after the app id.
        assertEquals(Backend.APP_ID, theme);
        assertEquals(Arrays.asList("Mood", "Food", "Fitness"), intents.getIntentCategoryNames(theme));
        assertEquals("front", intents.intentCategory(theme, "Mood").getPreferred_camera());
        assertEquals(Arrays.asList("park", "night_club", "bar"), intents.intentCategory(theme, "Mood").getLocationCategoryHints());
        assertEquals("Coffee", intents.intentMapForCategory(theme, "Food").getEmojiIntentNames()[0]);
        assertTrue(intents.intentPanelConfig(theme) != null);
        // Unknown theme or category names return null instead of throwing.
        assertNull(intents.intentTheme("no-such-theme"));
        assertNull(intents.intentCategories("no-such-theme"));
        assertNull(intents.intentMapForCategory(theme, "no-such-category"));
        // The second theme, travel, has categories of its own.
        assertFalse(intents.getIntentCategoryNames("travel").isEmpty());
    }
}
