/*
 * Location inputs for tests. GeocoderShadow, a Robolectric shadow, makes every Geocoder return the
 * addresses set with geocoderFinds. location builds GPS fixes whose timestamps step by 20 s per
 * fix number.
 */
package io.ralvovik.sdk;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What a device reports: GPS fixes, and the addresses its geocoder finds. */
public final class Device {
    /**
     * volatile so a list set on the test thread is seen by whichever thread calls the geocoder.
     * The list starts empty, so lookups find nothing until geocoderFinds is called.
     */
    private static volatile List<Address> addresses = Arrays.asList();

    /** Every Geocoder answers with the addresses last given to geocoderFinds. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The list is cut to maxResults: three addresses with maxResults 1 return only the
            // first.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    static void geocoderFinds(Address... found) {
        addresses = Arrays.asList(found);
    }

    static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** A GPS fix; fixes are 20 s apart by their number, so the 10 s update interval lets each through. */
    public static Location location(double latitude, double longitude, int fix) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Long arithmetic is required: fix 3 gives a time of 60000 ms and 60000000000 ns, which is
        // past the int range.
        location.setTime(fix * 20000L);
        location.setElapsedRealtimeNanos(fix * 20000000000L);
        return location;
    }
}
