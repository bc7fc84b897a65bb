/*
 * Process-wide singleton holding the latest capture state: location, resolved place, chosen
 * intent, media paths, synonym, timestamps and bitmap. Plain getters and setters serve the capture
 * flow, while the onEvent and onEventMainThread methods, named in EventBus style, take the objects
 * LocationController posts. Three place sources are kept apart: a Google place likelihood, a
 * geocoded address and a custom place, and any handler that stores one of them clears the other
 * two. The fields have no synchronization, and onEvent for a Location runs on the posting thread.
 */
package io.ralvovik.sdk.sensors;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;

import de.greenrobot.event.util.ThrowableFailureEvent;

import io.ralvovik.sdk.data.model.Place;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.intentskit.IntentEmoji;

import java.util.Date;
import java.util.List;

/**
 * Holds HW sensor information for the application.
 *
 */
public class SensorController {

    /**
     * The buffer is ordered by likelihood, so entry 0 is the top match.
     */
    private static final int INDEX_SELECTED_GOOGLE_PLACE = 0;
    /**
     * Only the first geocoded address is kept.
     */
    private static final int INDEX_SELECTED_GOOGLE_REVGEO_ADDRESS = 0;

    /**
     * Written by onEvent on whatever thread posted the location.
     */
    private Location currentLocation = null;

    //place from google places geodata
    private PlaceLikelihood googlePlaceLikelihood = null;
    //place that is a Reverse preExisting RevGeo data - Google couldn't find anything or low likelihood event
    private Address address = null;
    //Custom place from customPlaces
    private Place.ReverseGeoPlace customPlace = null;
    private IntentCategory intentCategory = null;
    private IntentEmoji intentEmoji = null;
    private String intentName = null;
    private String currentImagePath = null;
    private String currentAudioPath = null;
    private String smartMessage = null;
    private String currentSynonym = null;
    /**
     * Starts at -1 until a synonym index is set.
     */
    private int currentSynonymIndex = -1;
    private Date currentAudioStartTime = null;
    private Date currentAudioEndTime = null;
    private Date currentCaptureTime = null;

    private Bitmap currentBitmap = null;

    public Date currentAudioStartTime() {
        return currentAudioStartTime;
    }

    public Date currentAudioEndTime() {
        return currentAudioEndTime;
    }

    public Date currentCaptureTime() {
        return currentCaptureTime;
    }

    public Bitmap currentBitmap() {
        return currentBitmap;
    }

    public void setCurrentBitmap(Bitmap currentBitmap) {
        this.currentBitmap = currentBitmap;
    }

    public void setCurrentCaptureTime(Date currentCaptureTime) {
        this.currentCaptureTime = currentCaptureTime;
    }

    public void setCurrentAudioStartTime(Date currentAudioStartTime) {
        this.currentAudioStartTime = currentAudioStartTime;
    }

    public void setCurrentAudioEndTime(Date currentAudioEndTime) {
        this.currentAudioEndTime = currentAudioEndTime;
    }

    /**
     * The holder class is loaded on first use of getInstance, giving lazy creation that is
     * thread-safe through class initialization.
     */
    private static class SingletonHolder {
        private final static SensorController INSTANCE = new SensorController();
    }

    public static SensorController getInstance() {
        return SensorController.SingletonHolder.INSTANCE;
    }

    private SensorController() {
    }

    public final Address address() {
        return address;
    }

    /**
     * Returns the stored place only while its data is valid, so a place still tied to a released
     * buffer reads as null.
     */
    public final PlaceLikelihood placeLikelihood() {

        if (googlePlaceLikelihood != null) {
            boolean isValid = googlePlaceLikelihood.isDataValid();
            return isValid ? googlePlaceLikelihood : null;
        }
        return null;
    }

    public final Place.ReverseGeoPlace customPlace() {
        return customPlace;
    }

    public final Location currentLocation() {
        return currentLocation;
    }

    public final IntentCategory intentCategory() {
        return intentCategory;
    }

    public final IntentEmoji intentEmoji() {
        return intentEmoji;
    }

    public final String intentName() {
        return intentName;
    }

    public final String currentImagePath() {
        return currentImagePath;
    }

    public final String currentAudioPath() {
        return currentAudioPath;
    }

    public final String currentSmartMessage() {
        return smartMessage;
    }

    public final int currentSynonymIndex() {
        return currentSynonymIndex;
    }

    public final String currentSynonym() {
        return currentSynonym;
    }

    public void setCurrentImagePath(String imgPath) {
        currentImagePath = imgPath;
    }

    public void setCurrentAudioPath(String audioPath) {
        currentAudioPath = audioPath;
    }

    public void setCurrentSmartMessage(String smartMessage) {
        this.smartMessage = smartMessage;
    }

    public void setCurrentSynonymIndex(final int currentSynonymIndex) {
        this.currentSynonymIndex = currentSynonymIndex;
    }

    public void setCurrentSynonym(final String currentSynonym) {
        this.currentSynonym = currentSynonym;
    }

    public void setIntents(final IntentCategory intentCategory,
                           final IntentEmoji intentEmoji,
                           final String intentName) {

        this.intentCategory = intentCategory;
        this.intentEmoji = intentEmoji;
        this.intentName = intentName;
    }

    /**
     * posted in LocationController
     *
     * @param location current location
     */
    public void onEvent(final Location location) {
        currentLocation = location;
    }

    /**
     * @param likelyPlaces place Geo fences and confidence
     */
    public void onEventMainThread(final PlaceLikelihoodBuffer likelyPlaces) {

        if (likelyPlaces != null) {
            // Checking the count guards the read of entry 0 on an empty result.
            if (likelyPlaces.getStatus().isSuccess() && likelyPlaces.getCount() > INDEX_SELECTED_GOOGLE_PLACE) {

                PlaceLikelihood placeLikelihood = likelyPlaces.get(INDEX_SELECTED_GOOGLE_PLACE);
                // A failed status, an empty result or a null entry keeps the previously held place.
                if (placeLikelihood != null) {
                    // Frozen before the buffer is released below, so the stored place stays valid.
                    googlePlaceLikelihood = placeLikelihood.freeze();
                    address = null;
                    customPlace = null;
                }
            }
            // Released whenever a buffer arrived, since only the frozen copy is kept.
            likelyPlaces.release();
        }
    }

    /**
     * posted in LocationController
     *
     * @param likelyPlace place Geo fences and confidence
     */
    public void onEventMainThread(final PlaceLikelihood likelyPlace) {
        // LocationController posts frozen copies, so this value stays valid after its buffer is
        // released.
        googlePlaceLikelihood = likelyPlace;
        address = null;
        customPlace = null;
    }


    /**
     * @param addresses based on geoLoc
     */
    public void onEventMainThread(final List<Address> addresses) {

        // A null or empty list leaves all three place fields as they were.
        if (addresses != null && addresses.size() > 0) {
            address = addresses.get(INDEX_SELECTED_GOOGLE_REVGEO_ADDRESS);
            googlePlaceLikelihood = null;
            customPlace = null;
        }
    }

    /**
     * posted in LocationController
     *
     * @param address bestMatch address
     */
    public void onEventMainThread(final Address address) {
        this.address = address;
        googlePlaceLikelihood = null;
        customPlace = null;
    }

    /**
     * posted in LocationController
     *
     * @param customPlace a close by custom place
     */
    public void onEventMainThread(final Place.ReverseGeoPlace customPlace) {
        // Set from the first feature of the nearby-places response, which wins over any Google
        // place or address held before.
        this.customPlace = customPlace;
        googlePlaceLikelihood = null;
        address = null;
    }

    /**
     * Logs the message of a failure event posted on the event bus; a throwable without a message
     * logs "null", since the platform logger rejects a null message.
     *
     * @param failureEvent an instance of the default failure event
     */
    public void onEventMainThread(final ThrowableFailureEvent failureEvent) {
        Log.e("RALVOVIK-CRASH", String.valueOf(failureEvent.getThrowable().getMessage()));
    }

}
