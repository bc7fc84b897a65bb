/*
 * Checks that a place detected near the device selects the starting intent category. The test sets
 * a last-known GPS fix and a fake current place with two type codes, then launches the example
 * host. It waits until the SensorController holds a place likelihood and restarts capture, so the
 * camera screen is built with that place known. The first theme's category pager must then be on
 * the "Food" page.
 */
package io.ralvovik.sdk.krumbscapture;

import static org.junit.Assert.assertEquals;
import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.camera;
import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.restartCapture;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.SimplePlace;
import com.google.android.gms.maps.model.LatLng;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.Device;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.sensors.SensorController;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The category hint: a detected place's types (place_type.json) select the category whose preferred location categories name them. */
@RunWith(RobolectricTestRunner.class)
public class LocationHintTest {

    @Test
    public void detectedCafeSelectsTheFoodCategory() throws Exception {
        Backend.start();
        // The fix is set through the shadow of the application's LocationManager, so any location
        // lookup made on launch sees it.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Device.location(47.5, 8.6, 1));
        // Type 1 has no entry in place_type.json; 15 is "cafe", which the demo theme's Food category prefers.
        Places.PlaceDetectionApi.setCurrentPlace(new SimplePlace("id-bean", "Bean Bar", "Seestrasse 9",
                new LatLng(47.5, 8.6), Arrays.asList(1, 15)), 0.9f);
        // Launch comes after the fake place is set, so place detection at start can find it.
        ExampleActivity activity = ExampleLauncher.launch(true);
        Backend.await(() -> SensorController.getInstance().placeLikelihood() != null);

        // Restarting rebuilds the camera screen after the likelihood is present; the first screen
        // may have been built before the place arrived.
        restartCapture(activity);
        ViewPager themes = (ViewPager) camera(activity).getView().findViewById(R.id.intent_theme_viewpager);
        // The category pager lives inside the first theme page's fragment view, reached through
        // the adapter's getItem(0).
        ViewPager categories = (ViewPager) ((FragmentStatePagerAdapter) themes.getAdapter()).getItem(0).getView()
                .findViewById(R.id.intent_panel_viewpager);
        assertEquals("Food", categories.getAdapter().getPageTitle(categories.getCurrentItem()).toString());
    }
}
