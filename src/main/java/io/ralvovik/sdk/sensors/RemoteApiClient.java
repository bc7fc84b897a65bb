/*
 * Keeps a Google Play Services client and turns its location fixes into place lookups through
 * LocationController. The constructor builds the client and a high-accuracy location request but
 * does not connect; connect() must be called, after which onConnected looks up the last known
 * location and starts periodic updates, and each onLocationChanged repeats the lookup. The
 * googleApiClient field is replaced when the connection is suspended or fails, so a reference
 * taken earlier from googleApiClient() can point to a discarded client.
 */
package io.ralvovik.sdk.sensors;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;

import io.ralvovik.sdk.RalvovikSDK;

/**
 * Owns one GoogleApiClient with location and places APIs. It looks up the place on connect and on
 * every location update. It replaces and reconnects the client when the connection is suspended,
 * and when the connection fails, reconnecting only once until a connection succeeds.
 */
public class RemoteApiClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                                        LocationListener {

    /**
     * Preferred gap between fixes, 10 s.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Fixes arriving faster than every 5 s are throttled, even when other apps request them more
     * often.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =  5000;

    private GoogleApiClient googleApiClient;
    /**
     * Set when onConnectionFailed starts a reconnect and cleared in onConnected; while it is set,
     * further failures build a client but do not connect it.
     */
    private boolean isReconnectingAfterFailure = false;
    private final Context context;

    /**
     * Recreated on every client build, so each rebuild starts from the default interval and
     * priority.
     */
    protected LocationRequest locationRequest;

    public RemoteApiClient(Context context) {
        this.context = context;
        buildGoogleApiClient(context);
    }

    public final GoogleApiClient googleApiClient()
    {
        return googleApiClient;
    }

    public void connect() {
        googleApiClient.connect();
    }

    public void disconnect() {
        googleApiClient.disconnect();
    }

    /**
     * Does nothing until the client is connected; onConnected starts updates on its own anyway.
     */
    public void startUpdates() {

        if (googleApiClient != null && googleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    public void stopUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    //Google specific interfaces
    protected synchronized void buildGoogleApiClient(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        createLocationRequest();
    }

    @Override
    public void onConnected(Bundle bundle) throws SecurityException {

        // May be null when no fix is known yet; lookUpPlaceWithCoordinates then returns without
        // posting.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        LocationController.lookUpPlaceWithCoordinates(
                lastLocation,
                context,
                this,
                RalvovikSDK.isCustomPlaceEnabled()
        );

        // Cleared on success so that a later failure can trigger one more reconnect.
        isReconnectingAfterFailure = false;
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        //try reconnecting
        try {
            // The suspended client is disconnected first, so it drops its location updates and
            // does not reconnect by itself next to the new one.
            googleApiClient.disconnect();
            buildGoogleApiClient(context);
            googleApiClient.connect();
        } catch (IllegalStateException ise) {
            Log.i("RALVOVIK-LOCATION", "onConnectionSuspended ISE:  = " + ise.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        //Reconnect
        // Only once until a connection succeeds: a lasting failure (e.g. missing or outdated
        // location services) would fail again at once, in an endless loop.
        try {
            // A new client is built on every failure, but it is connected only when the flag is
            // clear; otherwise it stays unconnected until connect() is called.
            buildGoogleApiClient(context);
            if (!isReconnectingAfterFailure) {
                isReconnectingAfterFailure = true;
                googleApiClient.connect();
            }
        } catch (IllegalStateException ise) {
            Log.i("RALVOVIK-LOCATION", "onConnectionFailed ISE:  = " + ise.getMessage());
        }
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Throws SecurityException when the app lacks location permission.
     */
    private void startLocationUpdates() throws SecurityException {
        if (locationRequest == null) {
            createLocationRequest();
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    protected void stopLocationUpdates() {
        // Removes updates registered with this same listener on the current client.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onLocationChanged(final Location location) {

        // Place lookups can throw IllegalStateException from Play Services; logging it keeps
        // location delivery going.
        try {
            LocationController.lookUpPlaceWithCoordinates(
                    location,
                    context,
                    this,
                    RalvovikSDK.isCustomPlaceEnabled()
            );

        } catch (IllegalStateException ise) {
            Log.i("RALVOVIK-LOCATION", "onLocationChanged ISE:  = " + ise.getMessage());
        }
    }

}
