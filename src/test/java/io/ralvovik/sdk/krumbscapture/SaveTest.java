/*
 * Runs a full saved capture against the started backend and checks what reaches the server and the
 * app. A GPS fix and a fake current place are set before launch, and the test waits for a place
 * likelihood. It then takes a photo with the microphone on, stops the note, saves, and waits for
 * the success report in the example's log. It reads the posted situation from that report's JSON
 * URL, checks the photo and audio entries, and downloads each media without credentials. The
 * static helpers takePhoto, step, logged and value are reused by DiscardTest.
 */
package io.ralvovik.sdk.krumbscapture;

import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.camera;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.SimplePlace;
import com.google.android.gms.maps.model.LatLng;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.Constants;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Save from the example host posts the situation, uploads the photo and the voice note, and reports to the app. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void savePostsTheSituationUploadsTheMediaAndReportsSuccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Places.PlaceDetectionApi.setCurrentPlace(new SimplePlace("id-bean", "Bean Bar", "Seestrasse 9", new LatLng(47.5, 8.6), Arrays.asList(15)), 0.9f);
        ExampleActivity activity = ExampleLauncher.launch(true);
        // The photo is taken only once the place likelihood is known, so the posted photo can name
        // the detected place.
        assertTrue(ExampleLauncher.runUntil(() -> SensorController.getInstance().placeLikelihood() != null));

        camera(activity).getView().findViewById(R.id.camera_audio_rec_mode_image).performClick();
        takePhoto(activity, "Mood", "Happy");
        assertTrue(step(KCameraFragment::isRecordingOn));
        activity.findViewById(R.id.audio_rec_stop_button).performClick();
        activity.findViewById(R.id.save).performClick();
        assertTrue(ExampleLauncher.runUntil(() -> logged("capture CAPTURE_SUCCESS audio=true .*") != null));
        // After save, every fragment is removed from the host.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        String capture = logged("capture CAPTURE_SUCCESS audio=true .*");
        String imagePath = value(capture, KCaptureCompleteListener.CAPTURE_MEDIA_IMAGE_PATH);
        String audioPath = value(capture, KCaptureCompleteListener.CAPTURE_MEDIA_AUDIO_PATH);
        assertTrue(new File(imagePath).isFile());
        String jsonUrl = value(capture, KCaptureCompleteListener.CAPTURE_MEDIA_JSON_URL);
        // Reads the situation back with the backend's app id and client key; its mediaJSON node
        // holds the record checked below.
        JsonNode situation = new ObjectMapper().readTree(RemoteUtils.queryRalvovikApi(jsonUrl, Backend.APP_ID, Backend.CLIENT_KEY)).path("mediaJSON");
        // The URL must end with the situation's own id, so the report points at this very record.
        assertTrue(jsonUrl.endsWith("/v2/situations/" + situation.path("id").asText()));

        JsonNode photo = situation.path("media").path(0);
        assertEquals("dev_example", photo.path("who").path("creators").path(0).path("username").asText());
        assertEquals(47.5, photo.path("where").path("geo_location").path("latitude").asDouble(), 0);
        assertEquals("Bean Bar", photo.path("where").path("revgeo_places").path(0).path("name").asText());
        JsonNode why = photo.path("why").path(0);
        // The why entry holds the intent, its category, the synonym shown in the preview and that
        // synonym's index as text; "0" is the first synonym.
        assertEquals(Arrays.asList("Happy", "Mood", "Feeling happy", "0"), Arrays.asList(why.path("intent_name").asText(),
                why.path("intent_category_name").asText(), why.path("intent_used_synonym").asText(), why.path("intent_used_synonym_index").asText()));
        assertEquals(imagePath, photo.path("media_source").path("localPath").asText());
        JsonNode audio = situation.path("media").path(1);
        assertEquals("audio", audio.path("media_type").asText());
        assertEquals(audioPath, audio.path("media_source").path("localPath").asText());
        for (JsonNode media : new JsonNode[] {photo, audio}) {
            // Both start times must be shaped like yyyy-MM-ddTHH:mm:ss.SSSZ, with exactly three
            // millisecond digits.
            assertTrue(media.path("media_source").path("start_time").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        }

        // Each media is in the media store under its default_src, made readable by anyone; the photo's compressed copy is gone.
        assertTrue(ExampleLauncher.runUntil(() -> download(photo) != null && download(audio) != null));
        // Only the photo's first two bytes are compared with a fixed pair, while the audio below
        // must match the local note byte for byte.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(download(photo), 2));
        assertFalse(new File(Constants.APP_STORAGE_PATH_TEMP, new File(imagePath).getName()).exists());
        assertArrayEquals(Files.readAllBytes(Paths.get(audioPath)), download(audio));
    }

    /** What the emoji's touch listener does; then the preview shows. */
    static void takePhoto(ExampleActivity activity, String category, String intent) {
        // Looks up the category for the example's app id and stores category, emoji and intent in
        // the SensorController before calling handlePhotoClick directly. The emoji is looked up
        // twice, once for each call, with the same intent name.
        IntentCategory intentCategory = RalvovikSDK.intentsManager().intentCategory(ExampleActivity.APP_ID, category);
        SensorController.getInstance().setIntents(intentCategory, intentCategory.getIntents().intentEmojiForIntent(intent), intent);
        camera(activity).handlePhotoClick(intentCategory, intent, intentCategory.getIntents().intentEmojiForIntent(intent));
        // Fails the test if the preview is not shown within step's 1000 tasks.
        assertTrue(step(() -> activity.findViewById(R.id.kcamera_preview_layout_parent).isShown()));
    }

    /** Runs the main looper one task at a time until the condition holds: the host's runUntil would also run the note's 30 s limit. */
    static boolean step(BooleanSupplier condition) {
        // The 1000-task cap stops a condition that never holds from looping forever. The final
        // check hands the result to the caller instead of failing here.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return condition.getAsBoolean();
    }

    /** The first message of the example's log that matches the pattern, or null. */
    static String logged(String pattern) {
        // Entries are scanned in log order. String.matches needs the whole message to fit, so
        // callers end patterns with .* to allow the trailing fields.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EXAMPLE")) {
            if (item.msg.matches(pattern)) {
                return item.msg;
            }
        }
        return null;
    }

    static String value(String capture, String key) {
        // Takes everything after key= up to the next comma or closing brace. For example, "{a=1,
        // b=x}" with key "b" gives "x". The key is used as regex text, and a missing key gives
        // null.
        Matcher matcher = Pattern.compile(key + "=([^,}]*)").matcher(capture);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The media's bytes from its default_src without credentials, null while refused. */
    private static byte[] download(JsonNode media) {
        // Resolves default_src and opens it with no credentials. Any IOException gives null, so
        // the caller's runUntil can try again until the media becomes readable.
        try (InputStream in = new URL(RemoteUtils.resolve(media.path("media_source").path("default_src").asText())).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
