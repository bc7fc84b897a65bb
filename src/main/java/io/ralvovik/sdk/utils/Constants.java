/*
 * Holds shared constants: external-storage paths for saved media, cloud storage and download
 * settings readable only inside this package, a preference key, and the string keys used for
 * captured-media values.
 */
package io.ralvovik.sdk.utils;

import android.os.Environment;

public class Constants {
    /**
     * Resolved once, when the class is loaded, from the external storage root; the audio and temp
     * paths below extend this same folder.
     */
    public static final String APP_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralvovik_media";
    public static final String APP_AUDIO_STORAGE_PATH = APP_STORAGE_PATH + "/audio";
    /**
     * Only the suffix, with its leading slash, for joining onto another base path.
     */
    public static final String APP_AUDIO_FOLDER_NAME =  "/audio";

    public static final String APP_STORAGE_PATH_TEMP = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralvovik_media/temp";
    public static final String APP_TEMP_FILE_NAME = "tmp_img123.jpeg";

    /**
     * Package-private: only classes in io.ralvovik.sdk.utils can read these values.
     */
    final static String AWS_COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    final static String S3_BUCKET_NAME = "example-media";
    final static String S3_IMAGE_RESOURCE_BUCKET_NAME = "example.customimages";

    final static String EMOJI_DOWNLOAD_URL = "https://cdnjs.cloudflare.com/ajax/libs/emojione/2.2.7/assets/png/";
    final static String CUSTOM_IMAGE_DOWNLOAD_URL_IMGIX = "https://sdk-images.example/";

    public class SharedPrefKey {
        public static final String PREF_LAST_AUDIO_PATH = "pref_last_audio_path";
    }

    public static final String CAPTURE_MEDIA_ID = "RALVOVIK_MEDIA_ID";
    public static final String CAPTURE_MEDIA_URL = "RALVOVIK_MEDIA_URL";
    public static final String CAPTURE_MEDIA_TYPE = "RALVOVIK_MEDIA_TYPE";
    public static final String CAPTURE_MEDIA_UPLOAD_STATUS = "RALVOVIK_MEDIA_UPLOAD_STATUS";
}
