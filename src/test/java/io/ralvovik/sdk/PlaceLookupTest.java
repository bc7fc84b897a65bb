/*
 * Drives LocationController.lookUpPlaceWithCoordinates with a fake device fix, a shadowed geocoder
 * address and a place set on PlaceDetectionApi, then waits until CurrentCaptureEvent reports the
 * expected location name. Each test arranges the geocoder and detection results before calling
 * lookUp, because the lookup reads them while it runs. All state sits in SDK singletons, so every
 * test begins from Backend.initialize and a freshly connected SensorController.
 */
package io.ralvovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.SimplePlace;
import com.google.android.gms.maps.model.LatLng;

import io.ralvovik.sdk.data.CurrentCaptureEvent;
import io.ralvovik.sdk.data.model.Place;
import io.ralvovik.sdk.sensors.LocationController;
import io.ralvovik.sdk.sensors.RemoteApiClient;
import io.ralvovik.sdk.sensors.SensorController;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The place lookup's rules: custom place first, then place detection at 0.75, else the nearer of address and place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GeocoderShadow.class)
public class PlaceLookupTest {

    private Context context;

    @Before
    public void connect() throws Exception {
        Backend.initialize();
        context = RuntimeEnvironment.getApplication();
        // Waits for the custom-place flag first, because lookUp passes its value to every lookup.
        Backend.await(RalvovikSDK::isCustomPlaceEnabled);
        RalvovikSDK.connectSensors();
        // Hands the controller a null PlaceLikelihood before any test sets a detected place.
        SensorController.getInstance().onEventMainThread((PlaceLikelihood) null);
    }

    /**
     * The name is set asynchronously, so this polls CurrentCaptureEvent until it equals
     * expectedName instead of asserting right after the call.
     */
    private void lookUp(double latitude, double longitude, String expectedName) throws Exception {
        Location location = Device.location(latitude, longitude, 1);
        LocationController.lookUpPlaceWithCoordinates(location, context, new RemoteApiClient(context),
                RalvovikSDK.isCustomPlaceEnabled());
        Backend.await(() -> expectedName.equals(CurrentCaptureEvent.getInstance().getCurrentLocationName()));
    }

    /**
     * For "Ferry Pier" this makes place id "id-Ferry Pier" with address "Ferry Pier street". The
     * empty list gives the place no types.
     */
    private static void detect(String name, double latitude, double longitude, float likelihood) {
        Places.PlaceDetectionApi.setCurrentPlace(new SimplePlace("id-" + name, name, name + " street",
                new LatLng(latitude, longitude), Collections.<Integer>emptyList()), likelihood);
    }

    @Test
    public void nearbyCustomPlaceComesFirstWithGeoJsonCoordinatesSwapped() throws Exception {
        // Detection at 0.9 and an address at the custom place's own point would both qualify. The
        // look-up point is only about 1.4 m away, and Riverside Cafe is still expected, so the
        // custom place is checked first.
        detect("Station Kiosk", 47.3769, 8.5417, 0.9f);
        Device.geocoderFinds(Device.address("Limmatquai 1", 47.3769, 8.5417));
        lookUp(47.37691, 8.54171, "Riverside Cafe");

        Place.ReverseGeoPlace custom = SensorController.getInstance().customPlace();
        // GeoJSON stores longitude first, so an unswapped read would return 8.5417 as latitude.
        assertEquals(Place.RevGeoServiceProvider.CUSTOM, custom.revGeoServiceProvider);
        assertEquals("cp-101", custom.revGeoSourceId);
        assertEquals(47.3769, custom.getLatitude(), 0);
        assertEquals(8.5417, custom.getLongitude(), 0);
    }

    @Test
    public void detectedPlaceWinsFromLikelihoodThreeQuarters() throws Exception {
        // The address lies at the look-up point and the detected place lies about 1.3 km off. The
        // place wins at exactly 0.75, so the threshold is inclusive. At 0.74 the distance rule
        // applies and the nearer address wins.
        Device.geocoderFinds(Device.address("Seestrasse 5", 47.5, 8.6));
        detect("Ferry Pier", 47.51, 8.61, 0.75f);
        lookUp(47.5, 8.6, "Ferry Pier");
        detect("Boat House", 47.51, 8.61, 0.74f);
        lookUp(47.5, 8.6, "Seestrasse 5");
    }

    @Test
    public void belowThresholdTheNearerOfAddressAndPlaceWins() throws Exception {
        // The address is 0.01 degrees off on each axis, about 1.34 km. Boat House is 0.0001 off,
        // about 13 m, so below the threshold the place is nearer and names the capture.
        Device.geocoderFinds(Device.address("Seestrasse 5", 47.51, 8.61));
        detect("Boat House", 47.5001, 8.6001, 0.3f);
        lookUp(47.5, 8.6, "Boat House");
        // With no detected place, the address is the only candidate left.
        Places.PlaceDetectionApi.setCurrentPlace(null, 0);
        lookUp(47.5, 8.6, "Seestrasse 5");
    }

    @Test
    public void withoutKeysTheLookupFallsBackAndAPlaceWithoutAddressIsNamed() throws Exception {
        // Reinitializes with a null app id, and the lookup must still produce a name.
        RalvovikSDK.initialize(context, null, Backend.CLIENT_KEY);
        // The place has a null address, so its name is used and the stored reverse geo place keeps
        // unformattedAddress null.
        Places.PlaceDetectionApi.setCurrentPlace(new SimplePlace("id-field", "Open Field", null,
                new LatLng(47.5, 8.6), Collections.<Integer>emptyList()), 0.9f);
        lookUp(47.5, 8.6, "Open Field");
        assertNull(CurrentCaptureEvent.getCurrentPlace().reverseGeoPlaces.get(0).unformattedAddress);
    }
}
