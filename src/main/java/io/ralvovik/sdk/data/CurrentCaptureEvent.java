package io.ralvovik.sdk.data;

import android.location.Address;
import android.text.TextUtils;

import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.maps.model.LatLng;

import io.ralvovik.sdk.data.model.GeoLocation;
import io.ralvovik.sdk.data.model.Place;
import io.ralvovik.sdk.sensors.SensorController;

import java.util.ArrayList;

/**
 * Singleton; the private constructor keeps other classes from creating instances.
 */
public class CurrentCaptureEvent {
    private CurrentCaptureEvent() {
    }

    /**
     * SingletonHolder is loaded on the first execution of Singleton.getInstance() or the first access to
     * SingletonHolder.INSTANCE, not before.
     */

    private static class SingletonHolder {
        private static final CurrentCaptureEvent INSTANCE = new CurrentCaptureEvent();
    }

    public static CurrentCaptureEvent getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Generates a Place containing GeoLocation and ReverseGeoPlaces for the current moment
     * from the sensor controller's readings
     *
     * @return Place object containing information about the current position
     */
    public static Place getCurrentPlace() {
        // Entries are added in a fixed order: geocoded address, then the Places result, then the
        // custom place. getCurrentLocationName relies on this order.
        Place place = new Place();
        place.geoLocation = GeoLocation.newInstance(SensorController.getInstance().currentLocation());

        place.reverseGeoPlaces = new ArrayList<>();

        //  Place position information from the reverse geocoded address
        Address address = SensorController.getInstance().address();
        if (address != null) {
            Place.ReverseGeoPlace reverseGeoPlaceGoogleAddress = new Place.ReverseGeoPlace();
            reverseGeoPlaceGoogleAddress.geoLocation = GeoLocation.newInstance(address.getLatitude(), address.getLongitude());
            // Android returns -1 here when the address has no lines. The entry then carries only a
            // location and provider, with a null name.
            if (address.getMaxAddressLineIndex() >= 0) {
                Place.PostalAddress postalAddress = new Place.PostalAddress();
                postalAddress.streetAddress = address.getAddressLine(0);
                postalAddress.city = address.getLocality();
                postalAddress.state = address.getAdminArea();
                postalAddress.country = address.getCountryName();
                postalAddress.postalCode = address.getPostalCode();
                reverseGeoPlaceGoogleAddress.postalAddress = postalAddress;
                reverseGeoPlaceGoogleAddress.name = address.getAddressLine(0);

                ArrayList<String> addressFragments = new ArrayList<>();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
                String addressConcat = TextUtils.join(",", addressFragments);
                reverseGeoPlaceGoogleAddress.unformattedAddress = addressConcat;
            }
            reverseGeoPlaceGoogleAddress.revGeoServiceProvider = Place.RevGeoServiceProvider.GOOGLE;
            place.reverseGeoPlaces.add(reverseGeoPlaceGoogleAddress);
        }

        // Place information from the GooglePlaces service
        PlaceLikelihood googlePlaceLikelihood = SensorController.getInstance().placeLikelihood();
        if (googlePlaceLikelihood != null) {
            Place.ReverseGeoPlace reverseGeoPlaceGooglePlaces = new Place.ReverseGeoPlace();
            // Coordinates come from the Places result, not from the sensor location.
            LatLng latLng = googlePlaceLikelihood.getPlace().getLatLng();
            reverseGeoPlaceGooglePlaces.geoLocation = GeoLocation.newInstance(latLng.latitude, latLng.longitude);
            // A place without a known address leaves unformattedAddress null.
            CharSequence placeAddress = googlePlaceLikelihood.getPlace().getAddress();
            reverseGeoPlaceGooglePlaces.unformattedAddress = placeAddress != null ? placeAddress.toString() : null;
            reverseGeoPlaceGooglePlaces.name = googlePlaceLikelihood.getPlace().getName().toString();
            reverseGeoPlaceGooglePlaces.revGeoServiceProvider = Place.RevGeoServiceProvider.GOOGLE;
            reverseGeoPlaceGooglePlaces.revGeoSourceId = googlePlaceLikelihood.getPlace().getId();

            place.reverseGeoPlaces.add(reverseGeoPlaceGooglePlaces);
        }

        // Custom place information
        if (SensorController.getInstance().customPlace() != null) {
            // The custom place comes last, so it gives the location name only when neither Google
            // entry is present.
            place.reverseGeoPlaces.add(SensorController.getInstance().customPlace());
        }
        return place;
    }

    /**
     * Generates the current coarse location name for the current moment
     *
     * @return current coarse location name
     */
    public String getCurrentLocationName() {
        Place place = getCurrentPlace();
        if (place != null && place.reverseGeoPlaces != null && place.reverseGeoPlaces.size() > 0) {
            // This can be null even when entries exist, if the first entry has no name.
            return place.reverseGeoPlaces.get(0).name;
        }
        return null; // none or not found
    }
}
