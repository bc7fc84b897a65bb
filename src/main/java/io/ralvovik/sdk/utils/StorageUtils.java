package io.ralvovik.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.ralvovik.sdk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Saves bitmaps as JPEG files in the external ralvovik_media folder. The Context is used for the
 * media scanner, log strings and toasts, so saveImage needs it non-null.
 */
public class StorageUtils {

  private static final String TAG = StorageUtils.class.getSimpleName();
  private Context context = null;
  public static final String MEDIA_FOLDER = "ralvovik_media";
  private static final String IMAGE_PREFIX = "IMG_";
  private static final String IMAGE_EXTENSION = ".jpg";
  private static final int IMAGE_QUALITY = 100;
  public static final int MEDIA_TYPE_IMAGE = 1;

  public StorageUtils(Context context) {
    this.context = context;
  }

  public static File getBaseFolder()
  {
    return Environment.getExternalStorageDirectory();
  }

  /**
   * A trailing slash is dropped: "pics/" becomes "pics". A leading slash means an absolute path;
   * otherwise the name is resolved under external storage, so "ralvovik_media" becomes
   * <external>/ralvovik_media. folder_name must be non-null.
   */
  public static File getImageFolder(String folder_name)
  {
    File file;

    if (folder_name.length()>0 && folder_name.lastIndexOf('/')==folder_name.length()-1)
    {
      // Ignore final '/' character
      folder_name = folder_name.substring(0, folder_name.length()-1);
    }

    if (folder_name.startsWith("/"))
    {
      file = new File(folder_name);
    } else
    {
      file = new File(StorageUtils.getBaseFolder(), folder_name);
    }

    return (file);
  }


  File getImageFolder() {
    return getImageFolder(MEDIA_FOLDER);
  }

  /**
   * Returns null when the folder cannot be created or type is not MEDIA_TYPE_IMAGE. A random UUID
   * in the name keeps repeated saves from overwriting each other.
   */
  File getOutputMediaFile(int type) {

    File mediaStorageDir = getImageFolder();

    // Create the storage directory if it does not exist
    if (! mediaStorageDir.exists()){
      if (! mediaStorageDir.mkdirs()
        ){
        return null;
      }
      // Pass the new folder to the media scanner
      broadcastFile(mediaStorageDir);
    }

    // Create a media file name
    String name = UUID.randomUUID().toString();
    File mediaFile = null;

    if (type == StorageUtils.MEDIA_TYPE_IMAGE) {
      mediaFile = new File(mediaStorageDir.getPath() + File.separator + IMAGE_PREFIX + name + IMAGE_EXTENSION);
    }
    return mediaFile;
  }

  void broadcastFile(File file)
  {
    // Ask the media scanner to index the file; directories are skipped
    if (!file.isDirectory())
    {
      // With null MIME types the scanner infers the type from the file extension; with a null
      // callback there is no completion notice.
      MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
  }

  /**
   * Returns the saved file's absolute path, or null on failure after logging and showing a toast.
   * The toast is posted to the main thread, so this may run on any thread.
   */
  public String saveImage(Bitmap imageBitmap) {
    if (imageBitmap == null) {
      return null;
    }

    File picFile = null;
    boolean success = false;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The whole JPEG is compressed into memory at maximum quality (100) before any file is opened,
    // so the write is a single call.
    imageBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, bytes);
    byte[] data = bytes.toByteArray();
    try {
      picFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
      if (picFile == null) {
        Log.e(TAG, context.getText(R.string.check_storage_permission).toString());

        //Toast media mount permission
        showErrorMsgToast();
      } else {
        try (FileOutputStream fos = new FileOutputStream(picFile)) {
          fos.write(data);
          fos.flush();
        }
        success = true;
        // Index the saved photo, so that the gallery shows it
        broadcastFile(picFile);
      }
    } catch (FileNotFoundException e) {
      Log.e(TAG, context.getText(R.string.file_not_found).toString() + e.getMessage());
      e.getStackTrace();
      showErrorMsgToast();
    } catch (IOException e) {
      Log.e(TAG, context.getText(R.string.io_error).toString() + e.getMessage());
      e.getStackTrace();
      // Leave no partial file behind
      picFile.delete();
      showErrorMsgToast();
    }

    if (success && picFile.exists()) {
      return picFile.getAbsolutePath();
    }
    return null;
  }

  private void showErrorMsgToast() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, context.getText(R.string.failed_to_save_photo).toString(), Toast.LENGTH_SHORT).show();
      }
    });
  }



}
