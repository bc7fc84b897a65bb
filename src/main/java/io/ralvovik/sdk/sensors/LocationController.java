/*
 * Turns a device location into a place and publishes each result on the default EventBus as a
 * Location, PlaceLikelihood, Address or Place.ReverseGeoPlace, which are the types
 * SensorController's handlers take. lookUpPlaceWithCoordinates posts the raw location first. It
 * then either asks Google Play Services place detection directly or, when custom places are on,
 * first queries a nearby-places REST endpoint on a background Bolts task and falls back to place
 * detection when that call fails or finds nothing. Place detection posts its top match when the
 * likelihood is at least 0.75; otherwise the Geocoder is tried and broadcastBestMatch posts
 * whichever of the address and the weaker match lies closer. Every method is static and keeps no
 * state; the steps run on callback and background threads.
 */
package io.ralvovik.sdk.sensors;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.data.model.GeoJsonFeatureCollection;
import io.ralvovik.sdk.data.model.GeoLocation;
import io.ralvovik.sdk.data.model.Place;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Manages location services interfacing w/ Google Play Services
 */
public class LocationController {

    /**
     * Likelihoods run from 0 to 1; a top match at or above this is posted without consulting the
     * Geocoder.
     */
    private static final double MIN_LIKELIHOOD_PLACE = 0.75;
    /**
     * Asks the Geocoder for up to five addresses, though only the first one is used.
     */
    private static final int MAX_GEOCODER_ADDRESS = 5;
    /**
     * Sent as the radius query parameter of the nearby-places request.
     */
    private static final int CUSTOM_LOCATION_SEARCH_RADIUS_METERS = 20;
    /**
     * Used as both the connect and the read timeout of the REST request.
     */
    private static final int CUSTOM_PLACE_CONNECT_TIMOUT_MILLISEC = 3000;
    private static final String RALVOVIK_API_DOMAIN = "https://api.places-sdk.example";

    /**
     * Posts the location and looks up the place at its coordinates.
     *
     * @param currentLocation location to look up; nothing happens when null
     */
    public static void lookUpPlaceWithCoordinates(final Location currentLocation,
                                                  final Context context,
                                                  final RemoteApiClient remoteApiClient,
                                                  final boolean isCustomPlaceSet) {
        if (currentLocation == null) {
            return;
        }
        // Posted before any lookup, so location subscribers update even when no place is found
        // later.
        EventBus.getDefault().post(currentLocation);
        if (!isCustomPlaceSet) {
            queryPlaceRevgeoService(currentLocation, context, remoteApiClient);
        } else {
            // The REST call does blocking network I/O, so it runs on Bolts' background executor
            // rather than the caller's thread.
            Task.callInBackground(new Callable<String>() {
                @Override
                public String call() {
                    //asynchronous http call that has timeout period of CUSTOM_PLACE_CONNECT_TIMOUT_MILLISEC milliseconds
                    //fall back to revgeo service on timeout or fail
                    final double lat = currentLocation.getLatitude();
                    final double lng = currentLocation.getLongitude();
                    // Returns null when the SDK has no application id or client key;
                    // getCustomPlace maps null to no place, which leads to the revgeo fallback.
                    return queryRestApiCustomPlaces(lat, lng);
                }
            }).continueWith(new Continuation<String, Void>() {
                @Override
                public Void then(Task<String> task) throws Exception {
                    // The task faults when queryRestApiCustomPlaces throws, which covers timeouts
                    // and HTTP errors because it turns every IOException into a RuntimeException.
                    if (task.isFaulted()) {
                        Log.i("RALVOVIK-Error", "queryRestApiCustomPlaces failed");
                        queryPlaceRevgeoService(currentLocation, context, remoteApiClient);
                    } else {
                        Place.ReverseGeoPlace customPlace = null;
                        try {
                            customPlace = getCustomPlace(task.getResult());
                        } catch (IOException e) {
                            // unreadable response: falls back to revgeo below
                        }
                        if (customPlace == null) {
                            //custom place not found - query pre-existing API
                            queryPlaceRevgeoService(currentLocation, context, remoteApiClient);
                        } else {
                            EventBus.getDefault().post(customPlace);
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Queries place detection with no filter; a missing location permission surfaces as
     * SecurityException from getCurrentPlace.
     */
    private static void queryPlaceRevgeoService(final Location currentLocation,
                                                final Context context,
                                                final RemoteApiClient remoteApiClient) throws SecurityException {
        PendingResult<PlaceLikelihoodBuffer> result =
                Places.PlaceDetectionApi.getCurrentPlace(remoteApiClient.googleApiClient(), null);
        result.setResultCallback(
                new ResultCallback<PlaceLikelihoodBuffer>() {
                    @Override
                    public void onResult(PlaceLikelihoodBuffer likelyPlaces) {

                        // The anonymous callbacks can only capture final variables, so this
                        // mutable holder carries the top match into the later Geocoder
                        // continuation.
                        final Capture<PlaceLikelihood> placeLikelihood = new Capture<>(null);
                        boolean isHighLikelihood = false;
                        if (likelyPlaces != null) {

                            // An empty result has no entry 0 to read.
                            if (likelyPlaces.getStatus().isSuccess() && likelyPlaces.getCount() > 0) {
                                PlaceLikelihood maxLikelihoodPlace = likelyPlaces.get(0);
                                // check likelihood score
                                if (maxLikelihoodPlace != null) {
                                    // The frozen copy stays usable after the buffer is released
                                    // below; the raw entry would not.
                                    placeLikelihood.set(maxLikelihoodPlace.freeze());
                                    // For example, 0.8 makes this true and the place is posted at
                                    // once, while 0.6 leaves it false but keeps the place for the
                                    // distance comparison.
                                    isHighLikelihood = (placeLikelihood.get().getLikelihood() >= MIN_LIKELIHOOD_PLACE);
                                }
                            }
                            // Released whenever a buffer arrived, whatever its status, since only
                            // the frozen copy is used afterwards.
                            likelyPlaces.release();
                        }

                        if (isHighLikelihood) {
                            EventBus.getDefault().post(placeLikelihood.get());
                        } else {
                            // Geocoder lookups block on the network, so they run on a background
                            // task.
                            Task.callInBackground(new Callable<List<Address>>() {

                                @Override
                                public List<Address> call() throws Exception {
                                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                                    List<Address> addresses = null;
                                    try {
                                        addresses = geocoder.getFromLocation(
                                                currentLocation.getLatitude(),
                                                currentLocation.getLongitude(),
                                                MAX_GEOCODER_ADDRESS
                                        );
                                    } catch (IllegalStateException ise) {
                                        // Each failure becomes an unchecked exception that faults
                                        // the task; the continuation then posts nothing.
                                        throw new RuntimeException();
                                    } catch (IOException ioException) {
                                        throw new RuntimeException();
                                    } catch (IllegalArgumentException illegalArgumentException) {
                                        throw new RuntimeException();
                                    }
                                    return addresses;
                                }
                            }).continueWith(new Continuation<List<Address>, Void>() {

                                @Override
                                public Void then(Task<List<Address>> task) {
                                    // A cancelled or faulted geocode posts nothing at all, not
                                    // even the low-likelihood place held in the capture.
                                    if (!(task.isCancelled() || task.isFaulted())) {
                                        final List<Address> addresses = task.getResult();
                                        Address address = null;
                                        if (addresses == null || addresses.size() == 0) {
                                            Log.i("RALVOVIK-Error", "No Address Found");
                                        } else {
                                            address = addresses.get(0);
                                        }
                                        // Either argument may be null here; broadcastBestMatch
                                        // decides what, if anything, is posted.
                                        broadcastBestMatch(currentLocation, address, placeLikelihood.get());
                                    }
                                    return null;
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Posts whichever candidate lies closer to the location; when only one is present that one is
     * posted, and when neither is, nothing is.
     */
    private static void broadcastBestMatch(Location currentLocation, Address address, PlaceLikelihood placeLikelihood) {

        if (address == null && placeLikelihood == null) {
            return;
        } else if (placeLikelihood == null) {
            EventBus.getDefault().post(address);
            return;
        } else if (address == null) {
            EventBus.getDefault().post(placeLikelihood);
            return;
        }

        // Distance is the sum of absolute latitude and longitude differences in degrees, not
        // metres. For example, location (10.0, 20.0) and address (10.001, 20.002) give 0.003, and
        // place (10.002, 20.0) gives 0.002, so the place wins.
        final double distToAddress = Math.abs(currentLocation.getLatitude() - address.getLatitude()) +
                Math.abs(currentLocation.getLongitude() - address.getLongitude());
        final LatLng latLng = placeLikelihood.getPlace().getLatLng();
        final double distToPlace = Math.abs(currentLocation.getLatitude() - latLng.latitude) +
                Math.abs(currentLocation.getLongitude() - latLng.longitude);

        // Strictly greater, so a tie posts the address.
        if (distToAddress > distToPlace) {
            EventBus.getDefault().post(placeLikelihood);
        } else {
            EventBus.getDefault().post(address);
        }
    }

    /**
     * Maps the first GeoJSON feature to a custom place. Returns null when there is no response (no
     * request was sent), no features, or the first lacks properties, id, geometry or coordinates.
     * The first category is taken without a check, so categories must hold at least one entry.
     */
    private static Place.ReverseGeoPlace getCustomPlace(final String placeResponse) throws IOException {

        if (placeResponse == null) {
            return null;
        }

        // marshall into Place
        final ObjectMapper objectMapper = new ObjectMapper();
        // Malformed JSON throws IOException here, which the caller treats like a missing custom
        // place.
        GeoJsonFeatureCollection geoJsonFeatureCollection = objectMapper.readValue(placeResponse, GeoJsonFeatureCollection.class);

        Place.ReverseGeoPlace place = null;
        if (geoJsonFeatureCollection != null &&
                geoJsonFeatureCollection.features != null &&
                geoJsonFeatureCollection.features.size() > 0) {

            GeoJsonFeatureCollection.Feature feature = geoJsonFeatureCollection.features.get(0);
            if (feature.properties != null &&
                    feature.properties.id != null &&
                    feature.geometry != null &&
                    feature.geometry.coordinates != null) {

                place = new Place.ReverseGeoPlace();

                place.name = feature.properties.name;
                place.revGeoServiceProvider = Place.RevGeoServiceProvider.CUSTOM;
                place.revGeoSourceId = feature.properties.id;
                place.category = feature.properties.categories.get(0);

                // GeoJSON stores a point as [longitude, latitude], so the pair is passed in
                // swapped order; any other size leaves geoLocation null.
                if (feature.geometry.coordinates.size() == 2) {
                    place.geoLocation = GeoLocation.newInstance(
                            feature.geometry.coordinates.get(1),
                            feature.geometry.coordinates.get(0)
                    );
                }
            }
        }
        return place;
    }

    /**
     * Returns the raw response body, or null without sending anything when the SDK has no
     * application id or client key.
     */
    private static String queryRestApiCustomPlaces(double latitude, double longitude) {

        if (RalvovikSDK.applicationId() == null || RalvovikSDK.clientKey() == null) {
            return null;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            // Doubles are appended in their default string form, e.g. lat=52.5&lng=13.4&radius=20.
            final String queryUrl = RALVOVIK_API_DOMAIN + "/v1/places/nearby?" +
                    "lat=" + latitude +
                    "&lng=" + longitude +
                    "&radius=" + CUSTOM_LOCATION_SEARCH_RADIUS_METERS;

            URL url = new URL(RemoteUtils.resolve(queryUrl));
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            // Connecting and each read are bounded to 3000 ms; a timeout faults the caller's task.
            httpURLConnection.setConnectTimeout(CUSTOM_PLACE_CONNECT_TIMOUT_MILLISEC);
            httpURLConnection.setReadTimeout(CUSTOM_PLACE_CONNECT_TIMOUT_MILLISEC);

            final String applicationIdHeader = "Ralvovik-ApplicationID";
            final String clientKeyHeader = "Ralvovik-ClientKey";
            // Both credentials travel as request headers on every call.
            httpURLConnection.setRequestProperty(applicationIdHeader, RalvovikSDK.applicationId());
            httpURLConnection.setRequestProperty(clientKeyHeader, RalvovikSDK.clientKey());

            // An HTTP error status makes getInputStream throw an IOException, which is rethrown
            // below.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line breaks, so the body is joined without them; the JSON parser
                // does not need them.
                stringBuilder.append(line);
            }
            bufferedReader.close();
            return stringBuilder.toString();

        } catch (IOException e) {
            // Rethrown unchecked so the background task faults and the caller falls back to
            // revgeo.
            throw new RuntimeException();
        } finally {
            if (httpURLConnection != null) {
                // Runs on success and on failure, releasing the connection either way.
                httpURLConnection.disconnect();
            }
        }
    }
}
