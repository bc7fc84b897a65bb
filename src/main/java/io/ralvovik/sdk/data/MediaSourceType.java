/*
 * Maps each MimeType to its MIME string and file extension through one static map that is filled
 * when the class loads. toMimeTypeString and getFileExtension look a type up directly and return
 * null when it has no entry, while fromMimeTypeString scans the entries for a matching string. The
 * MIME strings are all distinct, so the reverse lookup has one answer whatever the map's order,
 * but extensions are not: "3gp" belongs to both an audio and a video type.
 */
package io.ralvovik.sdk.data;

import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class MediaSourceType {
    public enum MimeType {
        AUDIO_3GP,
        AUDIO_MP3,
        AUDIO_MP4,
        IMAGE_JPEG,
        IMAGE_PNG,
        VIDEO_3GP,
        VIDEO_H264,
        VIDEO_MP4,
    }

    /**
     * Pair.first holds the MIME string and Pair.second the file extension.
     */
    private static final HashMap<MimeType, Pair<String, String>> mimeTypeStringAndFileExtensionMap = new HashMap<>();
    static {
        mimeTypeStringAndFileExtensionMap.put(MimeType.AUDIO_3GP, new Pair<>("audio/3gpp", "3gp"));
        mimeTypeStringAndFileExtensionMap.put(MimeType.AUDIO_MP3, new Pair<>("audio/mpeg", "mp3"));
        mimeTypeStringAndFileExtensionMap.put(MimeType.IMAGE_JPEG, new Pair<>("image/jpeg", "jpeg"));
        mimeTypeStringAndFileExtensionMap.put(MimeType.IMAGE_PNG, new Pair<>("image/png", "png"));
        mimeTypeStringAndFileExtensionMap.put(MimeType.VIDEO_3GP, new Pair<>("video/3gpp", "3gp"));
        mimeTypeStringAndFileExtensionMap.put(MimeType.VIDEO_H264, new Pair<>("video/h264", "h264"));
        mimeTypeStringAndFileExtensionMap.put(MimeType.VIDEO_MP4, new Pair<>("video/mp4", "mp4"));
    }

    public static String toMimeTypeString(MimeType mimeType) {
        if (mimeTypeStringAndFileExtensionMap.get(mimeType) == null) {
            return null;
        }
        return (mimeTypeStringAndFileExtensionMap.get(mimeType)).first;
    }

    /**
     * A null or unknown string matches no entry and returns null; matching is exact and
     * case-sensitive, so "image/jpeg" gives IMAGE_JPEG but "Image/JPEG" gives null.
     */
    public static MimeType fromMimeTypeString(String mimeTypeString) {
        for (Map.Entry<MimeType, Pair<String, String>> entry : mimeTypeStringAndFileExtensionMap.entrySet()) {
            if (entry.getValue().first.equals(mimeTypeString)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static String getFileExtension(MimeType mimeType) {
        if (mimeTypeStringAndFileExtensionMap.get(mimeType) == null) {
            return null;
        }
        return mimeTypeStringAndFileExtensionMap.get(mimeType).second;
    }
}
