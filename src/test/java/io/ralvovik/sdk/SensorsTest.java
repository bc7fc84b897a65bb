/*
 * Checks the path from the LocationManager through SensorController to the name held by
 * CurrentCaptureEvent, using Robolectric's ShadowLocationManager to set a last known fix and to
 * simulate new ones. Connecting picks up the last known fix, starting updates subscribes to new
 * fixes, and stopping or disconnecting must leave the last received fix unchanged. The other tests
 * cover a detection with no place, a GeoLocation built from no fix, and a suspended
 * RemoteApiClient being replaced.
 */
package io.ralvovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;

import io.ralvovik.sdk.data.CurrentCaptureEvent;
import io.ralvovik.sdk.data.model.GeoLocation;
import io.ralvovik.sdk.sensors.RemoteApiClient;
import io.ralvovik.sdk.sensors.SensorController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** Locations given to the LocationManager reach SensorController and name the place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GeocoderShadow.class)
public class SensorsTest {

    @Test
    public void locationsReachSensorControllerAndNameThePlace() throws Exception {
        Backend.initialize();
        Context context = RuntimeEnvironment.getApplication();
        // The second fix is expected to resolve to the custom place, so custom places must be
        // enabled first.
        Backend.await(RalvovikSDK::isCustomPlaceEnabled);
        ShadowLocationManager device = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        SensorController sensors = SensorController.getInstance();
        CurrentCaptureEvent capture = CurrentCaptureEvent.getInstance();

        // Both the geocoder result and the last known fix are set before connectSensors, so the
        // name can come from the fix read at connect time. The address is about 14 m from that
        // fix.
        Device.geocoderFinds(Device.address("Limmatquai 1", 47.4001, 8.5001));
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, Device.location(47.4, 8.5, 1));
        RalvovikSDK.connectSensors();
        Backend.await(() -> "Limmatquai 1".equals(capture.getCurrentLocationName()));
        assertEquals(47.4, sensors.currentLocation().getLatitude(), 0);

        RalvovikSDK.startSensorUpdates();
        // A fix at the custom place's point renames the capture and moves the current place's
        // longitude to 8.5417.
        device.simulateLocation(Device.location(47.3769, 8.5417, 2));
        Backend.await(() -> "Riverside Cafe".equals(capture.getCurrentLocationName()));
        assertEquals(8.5417, CurrentCaptureEvent.getCurrentPlace().geoLocation.getLongitude(), 0);

        RalvovikSDK.stopSensorUpdates();
        // Idling runs everything queued on the main looper, so a fix delivered after
        // stopSensorUpdates would already show. The location must stay at 47.3769.
        device.simulateLocation(Device.location(47.41, 8.51, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(47.3769, sensors.currentLocation().getLatitude(), 0);

        RalvovikSDK.startSensorUpdates();
        device.simulateLocation(Device.location(47.42, 8.52, 4));
        Backend.await(() -> sensors.currentLocation().getLatitude() == 47.42);

        RalvovikSDK.disconnectSensors();
        // After disconnectSensors the 47.43 fix must not arrive either, so the latitude stays at
        // 47.42.
        device.simulateLocation(Device.location(47.43, 8.53, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(47.42, sensors.currentLocation().getLatitude(), 0);
    }

    @Test
    public void noNearbyPlaceAndNoFixAreHandled() {
        Places.PlaceDetectionApi.setCurrentPlace(null, 0);
        // With no current place, the result callback still runs on the main looper, and the test
        // passes only if it does not throw.
        Places.PlaceDetectionApi.getCurrentPlace(null, null).setResultCallback(SensorController.getInstance()::onEventMainThread);
        shadowOf(Looper.getMainLooper()).idle();
        // Two GeoLocations built from no fix are equal, one with coordinates differs, and the
        // empty one hashes to 0.
        GeoLocation noFix = GeoLocation.newInstance((Location) null);
        assertEquals(noFix, GeoLocation.newInstance((Location) null));
        assertNotEquals(noFix, GeoLocation.newInstance(47.4, 8.5));
        assertEquals(0, noFix.hashCode());
    }

    @Test
    public void aSuspendedClientIsDisconnectedAndReplaced() {
        RemoteApiClient client = new RemoteApiClient(RuntimeEnvironment.getApplication());
        // Idling lets the connection complete before the suspension is reported with cause 1.
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleApiClient suspended = client.googleApiClient();
        client.onConnectionSuspended(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The suspended client must end up disconnected, and googleApiClient() must now return a
        // different, connected client.
        assertFalse(suspended.isConnected());
        assertTrue(client.googleApiClient().isConnected());
    }
}
