/*
 * Mounts PlacesMapGadget in a Robolectric FragmentActivity, obtains its GoogleMap through
 * getMapAsync, and checks the drawn markers and the last camera update for each time period.
 * animateGadget switches the period, and the gadget redraws from the same node. Bounds are
 * compared to 1e-9 degrees with padding 80. The cases show the camera rules: spans under 0.01
 * degrees are widened, spans over 100 are capped, and longitudes wrap across the antimeridian.
 */
package io.ralvovik.sdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.dashboard.gadgets.fragments.PlacesMapGadget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The places map gadget drawing the backend stand-in's place_stats node. */
@RunWith(RobolectricTestRunner.class)
public class PlacesMapGadgetTest {

    private PlacesMapGadget gadget;
    private GoogleMap map;

    @Before
    public void initialize() throws Exception {
        Backend.initialize();
    }

    private void show(String node) throws Exception {
        // A fresh activity and gadget are created per call, so the map field always refers to the
        // gadget shown last.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        gadget = PlacesMapGadget.newInstance(KGadgetDataTimePeriod.TODAY, node);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gadget).commitNow();
        ((MapView) gadget.getView()).getMapAsync(googleMap -> map = googleMap);
        // The map arrives asynchronously, so this waits until it exists and has markers, then
        // idles the main looper so posted work such as the camera move has run.
        Backend.await(() -> map != null && !map.getMarkers().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void animate(KGadgetDataTimePeriod period) {
        // Idles after switching the period so the redraw finishes before markers are read.
        gadget.animateGadget(period);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<LatLng> positions() {
        List<LatLng> positions = new ArrayList<>();
        // Positions come back in marker order, and every marker must carry an icon bitmap.
        for (Marker marker : map.getMarkers()) {
            assertTrue(marker.getIcon().getBitmap() != null);
            positions.add(marker.getPosition());
        }
        return positions;
    }

    /**
     * Compares the last camera update's corners one by one. Padding is always expected to be 80.
     */
    private void assertCamera(double south, double west, double north, double east) {
        CameraUpdate camera = map.getLastCameraUpdate();
        assertEquals(south, camera.bounds.southwest.latitude, 1e-9);
        assertEquals(west, camera.bounds.southwest.longitude, 1e-9);
        assertEquals(north, camera.bounds.northeast.latitude, 1e-9);
        assertEquals(east, camera.bounds.northeast.longitude, 1e-9);
        assertEquals(80, camera.padding);
    }

    @Test
    public void drawsTodaysPlacesAndFitsTheCamera() throws Exception {
        show("place_stats");
        // The third entry of today has no centroid; the 0.0028 degree longitude span is widened to 0.01.
        assertEquals(Arrays.asList(new LatLng(47.3769, 8.5417), new LatLng(47.3665, 8.5445)), positions());
        // Latitude spans 47.3665 to 47.3769 unchanged. The widened longitude gives east = 8.5417 +
        // 0.01 = 8.5517.
        assertCamera(47.3665, 8.5417, 47.3769, 8.5517);
    }

    @Test
    public void atMostTenMarkersAndSkippedEntriesDoNotCount() throws Exception {
        show("place_stats");
        animate(KGadgetDataTimePeriod.LAST_12_MONTHS);
        // 13 entries, the fifth without a centroid: the first ten with one are drawn.
        List<LatLng> positions = positions();
        // Because the fifth entry is skipped, the tenth marker is the eleventh entry, and its
        // 47.417, 8.639 sets the north and east bounds.
        assertEquals(10, positions.size());
        assertEquals(new LatLng(47.417, 8.639), positions.get(9));
        assertCamera(47.3, 8.45, 47.417, 8.639);
    }

    @Test
    public void cameraSpansAreCappedAndWidened() throws Exception {
        show("place_stats/world");
        // Manila to Mexico City across the antimeridian spans 139.9 degrees: east = 121 + 100, wrapped.
        assertCamera(14.6, 121.0, 21.3, -139.0);
        // Lisbon to Bangkok spans 109.6 degrees: east = -9.1 + 100.
        animate(KGadgetDataTimePeriod.LAST_24_HOURS);
        assertCamera(13.8, -9.1, 38.7, 90.9);
        // A single place gets the minimum 0.01 degree spans.
        animate(KGadgetDataTimePeriod.LAST_30_DAYS);
        // Around the single place at 64.1466, -21.9426, north and east are each 0.01 higher than
        // south and west.
        assertCamera(64.1466, -21.9426, 64.1566, -21.9326);
        // No places for the period: the map is cleared.
        animate(KGadgetDataTimePeriod.LAST_12_MONTHS);
        assertTrue(map.getMarkers().isEmpty());
    }
}
