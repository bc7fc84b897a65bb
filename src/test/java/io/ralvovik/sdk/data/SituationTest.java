/*
 * Builds a known capture in SensorController (a Mood intent, an image, an audio clip, a GPS fix
 * and a geocoded address), uploads Situation.getCurrentSituation(), and reads the stored situation
 * back from the API to compare key sets. The photo entry carries who, where, when and why. The
 * audio entry has only where, when and its source, and keys with null values are omitted. capture
 * and post are reused by UsersTest and must run in that order. The second test checks that a
 * refused post and a refused id lease both reach the upload callback.
 */
package io.ralvovik.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.data.model.Situation;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.IdGenerator;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule save rests on: the posted situation's keys and omissions. */
@RunWith(RobolectricTestRunner.class)
public class SituationTest {

    @Before
    public void initialize() throws Exception {
        Backend.initialize();
        // capture looks up the Mood category, so intents must be loaded before it runs.
        Backend.await(() -> RalvovikSDK.intentsManager().IsIntentsInitialized());
        capture();
    }

    @Test
    public void postedSituationHasItsKeysWithUtcTimesAndLeavesOutNulls() throws Exception {
        // A device east of UTC: the times must still be written in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        JsonNode posted = post();
        assertEquals(keys("domainBaseUrl", "mediaJSON"), keys(posted));
        JsonNode event = posted.path("mediaJSON");
        assertEquals(keys("objectId", "id", "media", "start_time", "end_time"), keys(event));
        // The event's id is also written as its objectId.
        assertEquals(event.path("id"), event.path("objectId"));

        JsonNode photo = event.path("media").path(0);
        assertEquals(keys("who", "where", "when", "why", "media_source", "media_type"), keys(photo));
        assertEquals("photo", photo.path("media_type").asText());
        assertEquals(keys("creators"), keys(photo.path("who")));
        // The capture time of 1700000000000 ms must appear as its UTC instant with milliseconds
        // and a Z suffix. A writer using the default zone would shift it by 5 h 30 min.
        assertEquals("2023-11-14T22:13:20.000Z", photo.path("when").path("start_time").asText());
        // Only the two coordinates of the 47.4, 8.5 fix set in capture.
        assertEquals(keys("latitude", "longitude"), keys(photo.path("where").path("geo_location")));
        // Built from the Address given in capture: its line, locality, admin area, country and
        // coordinates.
        assertEquals(keys("name", "unformatted_address", "revgeo_service_provider", "street", "city", "state_name", "country",
                "latitude", "longitude"), keys(photo.path("where").path("revgeo_places").path(0)));
        // Filled from setIntents and the synonym set in capture.
        assertEquals(keys("intent_name", "intent_index_in_category", "intent_category_name", "intent_category_id", "intent_emoji_id",
                "intent_emoji_resource_name", "intent_emoji_unicode", "intent_used_synonym", "intent_used_synonym_index"), keys(photo.path("why").path(0)));
        JsonNode source = photo.path("media_source");
        assertEquals(keys("localPath", "default_src", "start_time", "end_time", "mime_type", "duration"), keys(source));
        assertEquals(Arrays.asList("image/jpeg", "0"), Arrays.asList(source.path("mime_type").asText(), source.path("duration").asText()));
        // The regex strips the trailing .jpeg file name, so only the media host prefix is
        // compared.
        assertEquals("http://media.capture-service.example/", source.path("default_src").asText().replaceAll("[^/]*\\.jpeg$", ""));

        JsonNode audio = event.path("media").path(1);
        // The audio entry has no who or why. Its duration is 1700000003500 - 1700000001000 = 2500
        // ms.
        assertEquals(keys("where", "when", "media_source", "media_type"), keys(audio));
        assertEquals(Arrays.asList("audio", "audio/3gpp", "2500"), Arrays.asList(audio.path("media_type").asText(),
                audio.path("media_source").path("mime_type").asText(), audio.path("media_source").path("duration").asText()));
    }

    @Test
    public void aFailedPostOrIdReachesTheCallback() throws Exception {
        AtomicReference<Object[]> done = new AtomicReference<>();
        // With a wrong client key the post fails, and the callback must still get both an id and
        // an error.
        Situation.getCurrentSituation().upload(Backend.APP_ID, "wrong-key", (id, e) -> done.set(new Object[] {id, e}));
        Backend.await(() -> done.get() != null);
        assertTrue(done.get()[0] != null && done.get()[1] != null);

        // The id generator's lease is refused once its range is used up.
        IdGenerator ids = IdGenerator.getInstance();
        ids.bgExecutor = Runnable::run;
        ids.init(Backend.APP_ID, "wrong-key");
        AtomicReference<Exception> error = new AtomicReference<>();
        // The inline executor finishes each getId during the call. The loop stops at the first
        // error and is bounded at 2000 calls.
        for (int i = 0; i < 2000 && error.get() == null; i++) {
            ids.getId((id, e) -> error.set(e));
        }
        assertTrue(error.get() instanceof IOException);
        done.set(null);
        // With the lease refused, even the correct key cannot upload: the callback gets a null id
        // and an IOException.
        Situation.getCurrentSituation().upload(Backend.APP_ID, Backend.CLIENT_KEY, (id, e) -> done.set(new Object[] {id, e}));
        Backend.await(() -> done.get() != null);
        assertNull(done.get()[0]);
        assertTrue(done.get()[1] instanceof IOException);
    }

    /** The sensors' state after the Happy emoji was tapped with a voice note of 2.5 s. */
    static void capture() {
        SensorController sensors = SensorController.getInstance();
        IntentCategory mood = RalvovikSDK.intentsManager().intentCategory(Backend.APP_ID, "Mood");
        // Picks the Happy emoji of the Mood category. The synonym and its index 1 become
        // intent_used_synonym and intent_used_synonym_index.
        sensors.setIntents(mood, mood.getIntents().intentEmojiForIntent("Happy"), "Happy");
        sensors.setCurrentSynonym("Good times");
        sensors.setCurrentSynonymIndex(1);
        sensors.setCurrentImagePath("/sdcard/ralvovik_media/IMG_1.jpg");
        // Becomes the photo's when.start_time.
        sensors.setCurrentCaptureTime(new Date(1700000000000L));
        sensors.setCurrentAudioPath("/sdcard/audio/1.3gp");
        // The audio clip runs from 1 s to 3.5 s after the capture time, so it lasts 2.5 s.
        sensors.setCurrentAudioStartTime(new Date(1700000001000L));
        sensors.setCurrentAudioEndTime(new Date(1700000003500L));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.4);
        location.setLongitude(8.5);
        // The Location feeds where.geo_location. The Address below feeds the first revgeo place.
        sensors.onEvent(location);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Limmatquai 1");
        address.setLocality("Zurich");
        address.setAdminArea("ZH");
        address.setCountryName("Switzerland");
        address.setLatitude(47.4001);
        address.setLongitude(8.5001);
        sensors.onEventMainThread(address);
    }

    /** Posts the current situation and reads it back from the backend. */
    static JsonNode post() throws Exception {
        // Starts at -1, so the wait ends only once the callback has stored an id of 0 or more.
        AtomicLong posted = new AtomicLong(-1);
        Situation.getCurrentSituation().upload(Backend.APP_ID, Backend.CLIENT_KEY, (id, e) -> posted.set(id));
        Backend.await(() -> posted.get() >= 0);
        return new ObjectMapper().readTree(RemoteUtils.queryRalvovikApi("https://api.ralvovik.io/v2/situations/" + posted.get(), Backend.APP_ID, Backend.CLIENT_KEY));
    }

    /**
     * Sets make the key comparisons independent of order.
     */
    private static Set<String> keys(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    /**
     * Collects an object's field names. A missing node yields no names, so an absent object
     * compares as an empty set.
     */
    private static Set<String> keys(JsonNode node) {
        Set<String> keys = new HashSet<>();
        for (Iterator<String> names = node.fieldNames(); names.hasNext(); ) {
            keys.add(names.next());
        }
        return keys;
    }
}
