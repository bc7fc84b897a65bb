/*
 * Exercises the capture preview's edit lists on a bare activity, with the camera layout inflated
 * by hand and no host fragment. Each test starts from the setup's preview of a "Happy" emoji with
 * two synonyms. open clicks a row to show the suggestion list and returns the row names, read
 * after idling the main looper; row, search and text reach into the same root view. The picked
 * synonym and its index are read back from the SensorController singleton, which the preview and
 * the tests share.
 */
package io.ralvovik.sdk.krumbscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.intentskit.IntentEmoji;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioMode;
import io.ralvovik.sdk.sensors.SensorController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The preview's edit lists: the synonym list and its index, the filter and the add-custom row, closing a list. */
@RunWith(RobolectricTestRunner.class)
public class EditListTest {

    /**
     * Root of the inflated camera layout; every view lookup in the tests goes through it.
     */
    private View root;
    /**
     * Shared singleton; each test sets intents through it and reads the current synonym and its
     * index back from it.
     */
    private final SensorController sensors = SensorController.getInstance();

    @Before
    public void preview() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = activity.getLayoutInflater().inflate(R.layout.ralvovik_camera_layout, null);
        activity.setContentView(root);
        // Points the preview singleton at this root, with null as the first argument, before show
        // builds a preview on it.
        KCameraPreview.getInstance().initPreviewLayout(null, root);
        show("{\"name\": \"Happy\", \"synonyms\": [\"Feeling happy\", \"Good times\"]}");
    }

    /**
     * Parses the JSON into an IntentEmoji and stores it with no category and the name "Happy". It
     * then shows the preview with a 4x4 bitmap and audio off, so the rows reflect that emoji.
     */
    private void show(String emoji) throws Exception {
        sensors.setIntents(null, new ObjectMapper().readValue(emoji, IntentEmoji.class), "Happy");
        KCameraPreview.getInstance().showPreview(new Fragment(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), RalvovikAudioMode.AUDIO_MODE_OFF);
    }

    @Test
    public void synonymListIsTheEmojisSynonymsAndAPickRecordsItAndItsIndex() throws Exception {
        // The synonym list is exactly the emoji's synonyms, in order. Picking row 1 closes the
        // list and stores both the text and index 1.
        assertEquals(Arrays.asList("Feeling happy", "Good times"), open(R.id.smrt_msg_row_parent));
        row(1).performClick();
        assertFalse(listShown());
        assertEquals("Good times", text(R.id.smrt_msg_value_text));
        assertEquals("Good times", sensors.currentSynonym());
        assertEquals(1, sensors.currentSynonymIndex());

        // The location list's first row is "None", which sets the no-location text. Picking it
        // must leave the synonym choice untouched.
        assertEquals("None", open(R.id.location_row_parent).get(0));
        row(0).performClick();
        assertEquals(root.getContext().getString(R.string.no_location), text(R.id.location_value_text));
        assertEquals("Good times", sensors.currentSynonym());
        assertEquals(1, sensors.currentSynonymIndex());

        // An emoji with no synonyms shows its own name with index -1 and offers that name as the
        // only row.
        show("{\"name\": \"Pizza\"}");
        assertEquals("Pizza", text(R.id.smrt_msg_value_text));
        assertEquals(-1, sensors.currentSynonymIndex());
        assertEquals(Arrays.asList("Pizza"), open(R.id.smrt_msg_row_parent));
    }

    @Test
    public void filterKeepsTheListIndexAndNoMatchOffersTheTypedValue() throws Exception {
        open(R.id.smrt_msg_row_parent);
        search("good");
        // Filtering is not applied at once, so the test waits until only the match remains.
        // Picking that row gives index 1, its place in the full list, not 0, its filtered
        // position.
        Backend.await(() -> rows().equals(Arrays.asList("Good times")));
        assertFalse(root.findViewById(R.id.addCustomLayout).isShown());
        row(0).performClick();
        assertEquals(1, sensors.currentSynonymIndex());

        open(R.id.smrt_msg_row_parent);
        search("party");
        // With no match the add-custom row appears. Picking it uses the typed text as the synonym
        // with index -1.
        Backend.await(() -> root.findViewById(R.id.addCustomLayout).isShown());
        root.findViewById(R.id.addCustomLayout).performClick();
        assertFalse(listShown());
        assertEquals("party", text(R.id.smrt_msg_value_text));
        assertEquals("party", sensors.currentSynonym());
        assertEquals(-1, sensors.currentSynonymIndex());
    }

    @Test
    public void aFilteredLocationRowKeepsItsCountry() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setCountryName("Switzerland");
        address.setLatitude(47.37);
        address.setLongitude(8.54);
        // Feeds an address as a location event so the location list contains it; a null address is
        // sent at the end because the controller is shared by every test in the process.
        sensors.onEventMainThread(address);
        open(R.id.location_row_parent);
        search("main");
        Backend.await(() -> rows().equals(Arrays.asList("1 Main Street")));
        // The filtered row must still show its detail text view, not only its name.
        assertTrue(row(0).findViewById(R.id.detail_textview).isShown());
        sensors.onEventMainThread((Address) null);
    }

    @Test
    public void closeControlAndBackPressCloseTheListBeforeThePreview() {
        // Back press closes one layer at a time: the list first, then the preview back to the
        // camera frame. It returns false once nothing is left to close.
        open(R.id.event_row_parent);
        root.findViewById(R.id.close_list).performClick();
        assertFalse(listShown());
        open(R.id.event_row_parent);
        assertTrue(KCameraPreview.getInstance().onBackPress());
        assertFalse(listShown());
        assertTrue(root.findViewById(R.id.kcamera_preview_layout_parent).isShown());
        assertTrue(KCameraPreview.getInstance().onBackPress());
        assertTrue(root.findViewById(R.id.camera_frame).isShown());
        assertFalse(KCameraPreview.getInstance().onBackPress());
    }

    /**
     * Clicks the row that opens a list, asserts the list is shown and returns its row names.
     */
    private List<String> open(int row) {
        root.findViewById(row).performClick();
        assertTrue(listShown());
        return rows();
    }

    private List<String> rows() {
        // Idles the main looper first so the RecyclerView has bound and laid out its rows. Only
        // laid-out children are read, so rows off screen would not appear.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.suggestion_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_textview)).getText().toString());
        }
        return names;
    }

    /**
     * The index is a child position in the RecyclerView, i.e. the displayed order after filtering.
     */
    private View row(int index) {
        return ((RecyclerView) root.findViewById(R.id.suggestion_list)).getChildAt(index);
    }

    private void search(String text) {
        ((TextView) root.findViewById(R.id.search_edit_textview)).setText(text);
    }

    /**
     * An open list is judged by whether the list's parent view is shown.
     */
    private boolean listShown() {
        return root.findViewById(R.id.preview_edit_list_parent).isShown();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
