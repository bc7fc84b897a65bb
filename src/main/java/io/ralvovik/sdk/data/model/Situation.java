/*
 * Builds a snapshot of the current capture and uploads it: a photo plus an optional audio clip,
 * with place, time, intent and creator read from the sensor and capture singletons.
 * getCurrentSituation assembles the Event. upload then obtains a numeric id, stamps it on the
 * event, serializes it with Jackson inside a wrapper map and posts it from a background task.
 * Results reach the caller only through KServerCallback, on whichever thread the id generator or
 * the background task runs.
 */
package io.ralvovik.sdk.data.model;

import android.text.TextUtils;

import bolts.Task;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.RalvovikUser;
import io.ralvovik.sdk.data.CurrentCaptureEvent;
import io.ralvovik.sdk.data.MediaSourceType;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.intentskit.IntentEmoji;
import io.ralvovik.sdk.krumbscapture.DataManager;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.IdGenerator;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import org.json.JSONException;

public final class Situation {

    private final Event event;

    /**
     * Instances come only from getCurrentSituation, so event is whatever getCurrentEvent built at
     * that moment.
     */
    private Situation(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public static Situation getCurrentSituation() {
        return new Situation(getCurrentEvent());
    }

    /**
     * Null until upload has received an id, since Event's id is set only by setId.
     */
    public String id() {
        return event.id();
    }

    /**
     * Fetches an id, serializes the event with that id, then posts it on a background task. If
     * the id, the serialization or the post fails, kServerCallback gets the exception.
     */
    public void upload(final String appId, final String clientKey, final KServerCallback kServerCallback) {

        // Fails with an assertion error before any id is requested if event is null.
        Assert.assertNotNull(event);

        IdGenerator.getInstance().getId(new IdGenerator.IdCallBack() {
            @Override
            public void done(final long id, Exception e) {
                // On an id failure the callback gets a null id and the method stops, so nothing is
                // serialized or posted.
                if (e != null) {
                    kServerCallback.done(null, e);
                    return;
                }
                // Must run before serialization so the id appears in the JSON as both objectId and
                // id.
                event.setId(id);

                try {
                    // TODO : refactor code to ensure that model object serialization code
                    // is not repeated multiple times.
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Each setSerializationInclusion call replaces the previous rule, so after
                    // these lines only null values are omitted and empty lists and strings are
                    // still written.
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
                    // Field visibility ANY puts private fields such as Event's objectId, id and
                    // children, and Media's unannotated fields, into the JSON even without
                    // getters.
                    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    // Dates are written in UTC with millisecond precision and a literal Z suffix.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    objectMapper.setDateFormat(df);

                    // the following JSON is used to send domain base url in a separate field
                    final Map<String, Object> payLoad = new HashMap<String, Object>();
                    payLoad.put("domainBaseUrl", appId);
                    payLoad.put("mediaJSON", event);

                    // The JSON string is fixed here, on the id callback's thread, so later changes
                    // to event do not alter what is posted.
                    final String payLoadString = objectMapper.writeValueAsString(payLoad);

                    // The returned Task is not kept, so completion can be seen only through
                    // kServerCallback.
                    Task.callInBackground(new Callable<Void>() {
                        @Override
                        public Void call() throws JSONException {
                            // TODO Make this URL configurable
                            String uploadUrl = "https://api.ralvovik.io/v2/situations";
                            // Only RuntimeException is caught, so a checked exception leaving call
                            // ends the task without any callback.
                            try {
                                RemoteUtils.postRalvovikApi(uploadUrl,
                                        payLoadString,
                                        appId,
                                        clientKey);
                            } catch (RuntimeException ex) {
                                kServerCallback.done(id, ex);
                                return null;
                            }
                            // Reached only when postRalvovikApi returns normally, with a null
                            // exception. It runs on the background thread.
                            kServerCallback.done(id, null);
                            return null;
                        }
                    });

                } catch (JsonProcessingException ex) {
                    // A serialization failure is reported with the id already generated, so the
                    // caller sees a non-null id although nothing was posted.
                    ex.printStackTrace();
                    kServerCallback.done(id, ex);
                }
            }
        });
    }

    /**
     * Returns the first media of the given type in event order, or null when the event has no
     * media list or none match; for an event holding a photo then an audio clip, PHOTO gives the
     * photo.
     */
    public Media getFirstMediaByType(Media.MediaType mediaType) {
        if (event.getMediaByType(mediaType) != null && event.getMediaByType(mediaType).size() > 0) {
            return event.getMediaByType(mediaType).get(0);
        }
        return null;
    }

    /**
     * Reads every value from SensorController and CurrentCaptureEvent at call time, so the result
     * reflects whatever capture state those singletons hold now.
     */
    private static Event getCurrentEvent() {

        Place place = CurrentCaptureEvent.getCurrentPlace();

        // Start and end are the same capture instant, so the photo's range has zero length.
        TimeRange photoTimeRange = new TimeRange(
                //place holder time values
                SensorController.getInstance().currentCaptureTime().getTime(),
                SensorController.getInstance().currentCaptureTime().getTime());

        // A photo path is required and the assertion fails before any Media is built, whereas a
        // missing audio path just omits the audio item.
        Assert.assertNotNull(SensorController.getInstance().currentImagePath());
        Media.MediaSource photoMediaSource = new Media.MediaSource();
        photoMediaSource.mimeType = MediaSourceType.MimeType.IMAGE_JPEG;
        photoMediaSource.localPath = SensorController.getInstance().currentImagePath();
        // TODO : resolve how block key is generated. for now a random UUID is being used
        photoMediaSource.objectKey = getRandomObjectId();
        // Equal start and end times give the photo source a serialized duration of 0.
        photoMediaSource.setStartTime(SensorController.getInstance().currentCaptureTime());
        photoMediaSource.setEndTime(SensorController.getInstance().currentCaptureTime());

        // remoteMediaUrl is given the populated source; if its result is not a valid URL the
        // exception is only printed, defaultSrc stays null and building continues.
        try {
            photoMediaSource.defaultSrc = new URL(DataManager.remoteMediaUrl(photoMediaSource));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // TODO: cover all parameters
        IntentEmoji intentEmoji = SensorController.getInstance().intentEmoji();
        IntentCategory category = SensorController.getInstance().intentCategory();
        String usedSynonym = SensorController.getInstance().currentSynonym();
        // A primitive int, so the instance's index is boxed and never null.
        int usedSynonymIndex = SensorController.getInstance().currentSynonymIndex();
        IntentInstance intentInstance = new IntentInstance(usedSynonym, usedSynonymIndex, intentEmoji, category);
        List<IntentInstance> intentInstanceList = new ArrayList<IntentInstance>();
        intentInstanceList.add(intentInstance);

        // TODO: Add logic to fill details of who is involved in creating this krumb.
        List<RalvovikUser> creator = new ArrayList<RalvovikUser>();
        // The creator list holds only the registered user, and the second Who argument is null.
        creator.add(RalvovikSDK.getRegisteredUser());
        Who who = new Who(creator, null);

        Media photo = new Media.MediaBuilder()
                .where(place)
                .when(photoTimeRange)
                .why(intentInstanceList)
                .caption(SensorController.getInstance().currentSmartMessage())
                .who(who)
                .mediaSource(photoMediaSource)
                .mediaType(Media.MediaType.PHOTO)
                .build();


        List<Media> mediaList = new ArrayList<Media>();
        mediaList.add(photo);

        // TextUtils.isEmpty treats both null and an empty string as no audio.
        if (!TextUtils.isEmpty(SensorController.getInstance().currentAudioPath())) {
            Media.MediaSource audioMediaSource = new Media.MediaSource();
            audioMediaSource.mimeType = MediaSourceType.MimeType.AUDIO_3GP;
            audioMediaSource.localPath = SensorController.getInstance().currentAudioPath();
            // With a start of 1000 ms and an end of 4000 ms the audio source's serialized duration
            // is 3000; if either time is null it is 0.
            audioMediaSource.setStartTime(SensorController.getInstance().currentAudioStartTime());
            // TODO : how to figure duration of the audio message
            audioMediaSource.setEndTime(SensorController.getInstance().currentAudioEndTime());

            // TODO : resolve how block key is generated. for now a random UUID is being used
            audioMediaSource.objectKey = getRandomObjectId();

            try {
                audioMediaSource.defaultSrc = new URL(DataManager.remoteMediaUrl(audioMediaSource));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            Media.MediaBuilder mediaBuilder = new Media.MediaBuilder()
                    .where(place)
                    .mediaSource(audioMediaSource)
                    .mediaType(Media.MediaType.AUDIO);

            // The audio Media gets a when range only when both times exist, and it never gets who,
            // why or caption.
            if (SensorController.getInstance().currentAudioStartTime() != null && SensorController.getInstance().currentAudioEndTime() != null) {
                TimeRange audioTimeRange =
                        new TimeRange(SensorController.getInstance().currentAudioStartTime().getTime(), SensorController.getInstance().currentAudioEndTime().getTime());
                mediaBuilder.when(audioTimeRange);
            }

            Media audio = mediaBuilder.build();
            mediaList.add(audio);

        }

        // The media list has the photo first and any audio second; no title is set, so it stays
        // null.
        return new Event.EventBuilder()
                .mediaInThisEvent(mediaList)
                .build();

    }

    /**
     * A random UUID string, different on each call, used as each source's objectKey.
     */
    private static String getRandomObjectId() {
        return UUID.randomUUID().toString();
    }

    /**
     * As invoked by upload, e is null on success. On failure it is the error, and id is null
     * when no id was generated.
     */
    public interface KServerCallback {
        public void done(Long id, Exception e);
    }

}
