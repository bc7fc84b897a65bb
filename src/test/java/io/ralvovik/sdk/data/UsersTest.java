/*
 * Checks which creator the uploaded photo names. A registered RalvovikUser fills the creator's
 * fields, and its email doubles as the username. With no user registered, an anonymous creator
 * named Anon is used, whose username is the id kept in default shared preferences. Each test first
 * sets up the fixed capture from SituationTest and reads the creator back through
 * SituationTest.post.
 */
package io.ralvovik.sdk.data;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.RalvovikUser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registered user, else an anonymous one whose id persists, is the who of each capture. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    @Before
    public void initialize() throws Exception {
        Backend.initialize();
        Backend.await(() -> RalvovikSDK.intentsManager().IsIntentsInitialized());
        SituationTest.capture();
    }

    @Test
    public void theRegisteredUserIsTheWhoOfTheCapture() throws Exception {
        RalvovikSDK.registerUser(new RalvovikUser.RalvovikUserBuilder().email("ann@example.com")
                .firstName("Ann").lastName("Lee").phoneNumber("5550100").build());
        Map<String, String> expected = new HashMap<>();
        expected.put("email", "ann@example.com");
        expected.put("username", "ann@example.com");
        expected.put("first_name", "Ann");
        expected.put("last_name", "Lee");
        expected.put("phone_number", "5550100");
        // Converting the whole creator node into a map makes any extra or missing field fail the
        // comparison.
        assertEquals(expected, new ObjectMapper().convertValue(creator(), Map.class));
    }

    @Test
    public void withNoneRegisteredTheAnonymousIdStaysAcrossLaunches() throws Exception {
        // Clearing the registered user makes the capture fall back to the anonymous creator.
        RalvovikSDK.registerUser(null);
        JsonNode anonymous = creator();
        String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("io.ralvovik.sdk.android.AnonymousUserID", null);
        // The anonymous username must be the id persisted under this preference key.
        assertEquals(saved, anonymous.path("username").asText());
        assertEquals("Anon", anonymous.path("first_name").asText());

        // The next launch starts with no user in memory.
        RalvovikSDK.registerUser(null);
        // Reinitializing must read back the saved id rather than make a new one.
        RalvovikSDK.initialize(RuntimeEnvironment.getApplication(), Backend.APP_ID, Backend.CLIENT_KEY);
        assertEquals(saved, creator().path("username").asText());
    }

    /**
     * Follows the posted JSON to the first creator of the first media entry, the photo.
     */
    private static JsonNode creator() throws Exception {
        return SituationTest.post().path("mediaJSON").path("media").path(0).path("who").path("creators").path(0);
    }
}
