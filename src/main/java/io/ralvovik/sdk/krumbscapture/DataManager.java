/*
 * Sends the current Situation and its captured photo and audio to remote storage, and reports the
 * outcome to a progress listener. uploadSituation checks that the SDK is initialized, posts the
 * situation record with a callback that maps the server result to a CompletionState, and uploads
 * the media files on a background task at the same time, so the completion notice does not wait
 * for the media transfers. A photo is uploaded as a newly compressed copy of the sensor
 * controller's current bitmap, and that temporary file's name is kept in a shared map keyed by
 * transfer id. UploadListener broadcasts each transfer state locally, deletes the temporary photo
 * when the transfer ends, and grants public read on completed objects.
 */
package io.ralvovik.sdk.krumbscapture;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import bolts.Task;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;

import de.greenrobot.event.util.AsyncExecutor;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.data.MediaSourceType;
import io.ralvovik.sdk.data.model.Media;
import io.ralvovik.sdk.data.model.Situation;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.BitmapUtils;
import io.ralvovik.sdk.utils.FileUtils;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DataManager {

    private static final String FILE_EXTENSION_SEPERATOR = ".";
    private static final String SITUATION_QUERY_URL = "https://api.capture-service.example/v2/situations/";
    /**
     * Maps a transfer id to the temporary compressed photo file. uploadMedia writes to it, and
     * uploadSituation runs uploadMedia on a background thread, while UploadListener callbacks read
     * and remove entries, so access is synchronized.
     */
    private static Map<Integer, String> tempFileMap = Collections.synchronizedMap(new HashMap<Integer, String>());

    /**
     * Does nothing when the listener is null. Otherwise it collects the local paths of the first
     * photo and first audio, the event, and the JSON URL, then reports isAudioCaptured as true
     * exactly when an audio media exists.
     */
    private static void notifyCompleted(Situation situation, String id, KCaptureCompleteListener.CompletionState completionState,
                                        KCaptureProgressListener kCaptureProgressListener) {
        if (kCaptureProgressListener != null) {
            Map<String, Object> captureData = new HashMap<>();

            Media mImage = situation.getFirstMediaByType(Media.MediaType.PHOTO);
            if (mImage != null) {
                captureData.put(KCaptureCompleteListener.CAPTURE_MEDIA_IMAGE_PATH, mImage.mediaSource().localPath);
            }

            Media mAudio = situation.getFirstMediaByType(Media.MediaType.AUDIO);
            if (mAudio != null) {
                captureData.put(KCaptureCompleteListener.CAPTURE_MEDIA_AUDIO_PATH, mAudio.mediaSource().localPath);
            }

            // The JSON URL is added only for a successful capture with a known id; for example, id
            // "42" gives SITUATION_QUERY_URL followed by "42".
            if (id != null) {
                if (completionState == KCaptureCompleteListener.CompletionState.CAPTURE_SUCCESS) {
                    String mediaJsonUrl = SITUATION_QUERY_URL + id;
                    captureData.put(KCaptureCompleteListener.CAPTURE_MEDIA_JSON_URL, mediaJsonUrl);
                }
            }

            captureData.put(KCaptureCompleteListener.CAPTURE_EVENT, situation.getEvent());
            kCaptureProgressListener.onCaptureCompleted(completionState, mAudio != null, captureData);
        }
    }

    public static void uploadSituation(final Context context, final KCaptureProgressListener kCaptureProgressListener) {

        final Situation situation = Situation.getCurrentSituation();
        // Without an initialized SDK, nothing is uploaded, and the listener hears
        // SDK_NOT_INITIALIZED with a null id.
        if (!RalvovikSDK.isSDKInitialized()) {
            notifyCompleted(situation, null, KCaptureCompleteListener.CompletionState.SDK_NOT_INITIALIZED,
                    kCaptureProgressListener);
            return;
        }

        Situation.KServerCallback callback = new Situation.KServerCallback() {
            @Override
            public void done(Long value, Exception e) {
                String id = null;
                // The mapping works like this: no error, a non-null value and a non-null situation
                // id give CAPTURE_SUCCESS with that id. An error gives SDK_NOT_INITIALIZED. No
                // error but a null value or a null id stays CAPTURE_CANCELLED.
                KCaptureCompleteListener.CompletionState result = KCaptureCompleteListener.CompletionState.CAPTURE_CANCELLED;
                if ((e == null) && (value != null) && situation.id() != null) {
                    id = situation.id();
                    result = KCaptureCompleteListener.CompletionState.CAPTURE_SUCCESS;
                } else if (e != null) {
                    result = KCaptureCompleteListener.CompletionState.SDK_NOT_INITIALIZED;
                }
                notifyCompleted(situation, id, result, kCaptureProgressListener);
            }
        };

        // The situation upload and the media uploads below run independently, so this callback may
        // fire before, during or after the file transfers.
        situation.upload(RalvovikSDK.applicationId(), RalvovikSDK.clientKey(), callback);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                uploadMedia(situation.getFirstMediaByType(Media.MediaType.PHOTO), context);
                // Audio is uploaded only when the situation holds an audio media.
                if (situation.getFirstMediaByType(Media.MediaType.AUDIO) != null) {
                    uploadMedia(situation.getFirstMediaByType(Media.MediaType.AUDIO), context);
                }
                return null;
            }
        });
    }

    public static void uploadMedia(Media media, Context context) {

        String filename = media.mediaSource().localPath;
        // For a photo, the file at localPath is not uploaded. A compressed image of
        // SensorController's current bitmap, named after the original file, is uploaded instead,
        // so the bitmap must still hold the captured frame at this point.
        if (media.mediaType().equals(Media.MediaType.PHOTO)) {
            filename = BitmapUtils.compressedImageFromBitmap(SensorController.getInstance().currentBitmap(),
                    context, FileUtils.getNameFromPath(media.mediaSource().localPath));
        }
        // The same key is passed to the listener, so the ACL change and the broadcast URL refer to
        // the object uploaded here.
        String objectKey = DataManager.remoteFileObjectKey(media.mediaSource());
        TransferUtility transferUtility = RemoteUtils.getTransferUtility(context);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentType(MediaSourceType.toMimeTypeString(media.mediaSource().mimeType));
        TransferObserver observer = transferUtility.upload(RemoteUtils.getBucketName(), objectKey, new File(filename), objectMetadata);
        // Only photos get a temporary file to clean up. Audio is uploaded from its original path
        // and is never deleted here.
        if (media.mediaType().equals(Media.MediaType.PHOTO)) {
            tempFileMap.put(observer.getId(), filename);
        }
        // The start time is taken when the listener is created, and the listener uses it for the
        // logged upload duration.
        observer.setTransferListener(new UploadListener(context, objectKey, media.mediaType(), System.currentTimeMillis()));
    }


    /**
     * The key is the source's objectKey, a dot, and the extension for its mime type; for example,
     * key "abc" with extension "jpg" gives "abc.jpg".
     */
    public static String remoteFileObjectKey(Media.MediaSource mediaSource) {
        return mediaSource.objectKey + FILE_EXTENSION_SEPERATOR +
                MediaSourceType.getFileExtension(mediaSource.mimeType);
    }

    /**
     * This has the same form as the URL that UploadListener broadcasts when a transfer completes.
     */
    public static String remoteMediaUrl(Media.MediaSource mediaSource) {
        return "http://media.capture-service.example/" + remoteFileObjectKey(mediaSource);
    }

    /**
     * There is one instance per transfer. It keeps the object key, media type and start time
     * needed to build the broadcast intents for that upload.
     */
    private static class UploadListener implements TransferListener {

        private final Context context;
        private final String objectKey;
        private final Long uploadStartTime;
        private final Media.MediaType mediaType;

        UploadListener(Context context, String objectKey, Media.MediaType mediaType, Long uploadStartTime) {
            this.context = context;
            this.objectKey = objectKey;
            this.mediaType = mediaType;
            this.uploadStartTime = uploadStartTime;
        }

        @Override
        public void onError(int id, Exception e) {
            Log.e("RALVOVIK-Media-UPLOAD", "Error during upload: " + id, e);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {


        }

        @Override
        public void onStateChanged(int id, TransferState newState) {

            // Every broadcast carries the object key as the media id, so receivers can match
            // events to one upload. States other than the three handled below build this intent
            // but never send it.
            Intent intent = new Intent(KCaptureCompleteListener.CAPTURE_MEDIA_UPLOAD_ACTION);
            intent.putExtra("RALVOVIK_MEDIA_ID", objectKey);

            switch (newState) {
                case COMPLETED:
                    // Remove the temporary compressed image once it has been uploaded
                    if (tempFileMap.containsKey(id)) {
                        // If deletion fails, the entry stays in the map.
                        String fileName = tempFileMap.get(id);
                        if (FileUtils.deleteFile(fileName)) {
                            tempFileMap.remove(id);
                        }
                    }
                    // The ACL calls go over the network, so they run on an AsyncExecutor thread.
                    // The success broadcast below is sent without waiting for them, so a receiver
                    // may get the URL before the object is publicly readable.
                    AsyncExecutor.create().execute(
                            new AsyncExecutor.RunnableEx() {
                                @Override
                                public void run() throws Exception {
                                    try {
                                        // This reads the current ACL, adds read for AllUsers and
                                        // writes it back, which keeps the grants already on the
                                        // object.
                                        AccessControlList acl = RemoteUtils.getS3Client(context).
                                                                            getObjectAcl(RemoteUtils.getBucketName(), objectKey);
                                        acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
                                        RemoteUtils.getS3Client(context).
                                                    setObjectAcl(RemoteUtils.getBucketName(), objectKey, acl);
                                    } catch (AmazonServiceException e) {
                                        // The call was transmitted successfully, but Amazon S3 couldn't process
                                        // it, so it returned an error response.
                                        Log.e("RALVOVIK-MediaUpload", e.getErrorMessage());
                                    } catch (AmazonClientException e) {
                                        // Amazon S3 couldn't be contacted for a response, or the client
                                        // couldn't parse the response from Amazon S3.
                                        Log.e("RALVOVIK-MediaUpload", e.getMessage());
                                    }
                                }
                            }
                    );

                    long uploadTime = System.currentTimeMillis();
                    // The duration uses integer division, so 12500 ms is logged as "12 sec".
                    Log.i("RALVOVIK-PERF", mediaType + " Upload Time : " +
                            (uploadTime - uploadStartTime) / 1000 + " sec");
                    intent.putExtra("RALVOVIK_MEDIA_URL", "http://media.capture-service.example/" + objectKey);
                    intent.putExtra("RALVOVIK_MEDIA_UPLOAD_STATUS",
                            KMediaUploadListener.MediaUploadStatus.UPLOAD_SUCCESS.toString());
                    intent.putExtra("RALVOVIK_MEDIA_TYPE", mediaType.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                // A progress broadcast carries only the id and status, with no URL or media type.
                case IN_PROGRESS:
                    intent.putExtra("RALVOVIK_MEDIA_UPLOAD_STATUS",
                            KMediaUploadListener.MediaUploadStatus.UPLOAD_PROGRESS.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                case CANCELED:
                case FAILED:
                    // The temporary compressed image is not needed once the upload has ended
                    FileUtils.deleteFile(tempFileMap.remove(id));
                    intent.putExtra("RALVOVIK_MEDIA_UPLOAD_STATUS",
                            KMediaUploadListener.MediaUploadStatus.UPLOAD_FAILED.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
            }

        }
    }
}
