/*
 * Small file helpers: deleting a file and pruning any emptied parent folders, reading an audio
 * file's playing length through MediaPlayer, recreating the temp media folder, and taking the last
 * segment of a path. The methods are static and share no state.
 */
package io.ralvovik.sdk.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {

    public static boolean deleteFile(String filePath) {

        if ( TextUtils.isEmpty(filePath)) {
            // no path given, nothing deleted
            return false;
        }

        File file = new File(filePath);
        if (file == null) {
            return false;
        }

        boolean bSuccess = false;
        // The parent is removed recursively while it is left empty, so deleting /a/b/c.mp3 from
        // otherwise empty folders also removes b and then a; the result reports only the first
        // file's deletion.
        if (file.exists()) {
            bSuccess = file.delete();
            File fileParent = file.getParentFile();
            if (fileParent.isDirectory() && fileParent.list().length == 0) {
                deleteFile(fileParent.getAbsolutePath());
            }
        }
        return  bSuccess;
    }



    public static long getAudioFileLength(String audioFilePath) {

        if ( TextUtils.isEmpty(audioFilePath)) {
            return 0;
        }

        File file = new File(audioFilePath);
        if (file == null) {
            return 0;
        }

        MediaPlayer mp = new MediaPlayer();
        int duration = 0;
        // Duration is in milliseconds; an empty path or an IOException, including a missing file,
        // yields 0, and the player is released after the try in those cases too.
        try (FileInputStream fs = new FileInputStream(file)) {
            FileDescriptor fd = fs.getFD();
            mp.setDataSource(fd);
            mp.prepare();

            duration = mp.getDuration();
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        mp.release();
        return duration;
    }

    // Helper method to get Ralvovik temp folder path
    // creates a new folder if needed
    public static String  getAppTempFolderPath(Context context) {
        File ralvovik_folder = new File(Constants.APP_STORAGE_PATH_TEMP);

        // if the directory exists, try to delete it and create it again
        if (ralvovik_folder.exists()) {
            ralvovik_folder.delete();
        }

        ralvovik_folder.mkdirs();

        return ralvovik_folder.getAbsolutePath();
    }


    public static String  getNameFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        // Split drops trailing empty pieces, so "/a/b/c.jpg" gives "c.jpg", "/a/b/" gives "b", and
        // "/" gives no pieces and returns null.
        String[] buffer = path.split(File.separator);
        if (buffer != null && buffer.length > 0) {
            return buffer[buffer.length-1];
        }
        return null;
    }
}
