package io.ralvovik.sdk.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.ralvovik.sdk.data.MediaSourceType;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Written by the upload mapper through its fields. who, where, when, why, what,
 * representativeMediaSourceList and caption appear under those names, and mediaType goes out only
 * through getMediaTypeString.
 */
public class Media {

    private Who who;

    private Place where;

    private TimeRange when;

    private List<IntentInstance> why;

    private List<VisualConcept> what;

    @JsonIgnore
    private MediaType mediaType; // format serialized into a "media_type" key

    @JsonProperty("media_source")
    private MediaSource mediaSource;

    private List<RepresentativeMediaSource> representativeMediaSourceList;

    private String caption;

    private final static String MEDIA_SOURCE = "media_source";

    private final static String MEDIA_TYPE = "media_type";

    public enum MediaType implements Serializable {
        AUDIO,
        PHOTO,
        VIDEO
    }

    /**
     * Use {@link io.ralvovik.sdk.data.model.Media.MediaBuilder} to create instance of a Media
     */
    private Media(MediaBuilder mediaBuilder) {
        // Copies references only. Lists given to the builder stay shared with this Media.
        this.caption = mediaBuilder.caption;
        this.who = mediaBuilder.who;
        this.where = mediaBuilder.where;
        this.when = mediaBuilder.when;
        this.why = mediaBuilder.why;
        this.what = mediaBuilder.what;
        this.mediaSource = mediaBuilder.mediaSource;
        this.representativeMediaSourceList = mediaBuilder.representativeMediaSource;
        this.mediaType = mediaBuilder.mediaType;
    }

    public MediaType mediaType() {
        return mediaType;
    }

    /**
     * Json utility method to serialize media type in a lower case string
     */
    @JsonProperty(MEDIA_TYPE)
    public String getMediaTypeString() {
        // Dereferences mediaType, so the builder must set it before this Media is serialized.
        // PHOTO becomes "photo".
        return mediaType.toString().toLowerCase();
    }

    public MediaSource mediaSource() {
        return mediaSource;
    }

    /**
     * Media Source represents a local asset of a media instance on the device
     * Most of the times, the media is available in the local file system path
     * indicated by {@link io.ralvovik.sdk.data.model.Media.MediaSource#localPath}
     * Media urls indicate an end point of a remote asset.
     */
    public static class MediaSource {

        private final static String DEFAULT_SRC = "default_src";

        private static final String MIME_TYPE = "mime_type";

        private static final String DURATION = "duration";

        private static final String START_TIME = "start_time";

        private static final String END_TIME = "end_time";

        /**
         * {@link java.net.URL} representing source of a media item at highest resolution
         */
        public URL highresSrc = null;

        /**
         * {@link java.net.URL} representing source of a media item at essentially low resolution
         */
        public URL lowResSrc = null;

        /**
         * {@link java.net.URL} representing source of a media that can be directly accessed
         */
        @JsonProperty(DEFAULT_SRC)
        public URL defaultSrc = null;

        /**
         * Uniquely identifies object on a blobstore
         */
        @JsonIgnore // do not serialize this field in JSON, the remote Url is already being served.
        public String objectKey;

        /**
         * Local filesystem path from where media can be accessed directly
         */
        public String localPath;

        /**
         * Set only through the setters below. Both times are written with the mapper's date format
         * and also feed duration.
         */
        @JsonProperty(START_TIME)
        private Date startTime;

        @JsonProperty(END_TIME)
        private Date endTime;

        // MimeType gets serialized as its mime type string
        @JsonProperty(MIME_TYPE)
        @JsonSerialize(using = MediaSourceTypeSerializer.class)
        public MediaSourceType.MimeType mimeType;

        /**
         * Writes the mime type as the string from MediaSourceType.toMimeTypeString rather than the
         * enum name.
         */
        public static class MediaSourceTypeSerializer extends JsonSerializer<MediaSourceType.MimeType> {
            @Override
            public void serialize(MediaSourceType.MimeType value, JsonGenerator jgen, SerializerProvider provider)
                    throws IOException, JsonProcessingException {
                jgen.writeObject(MediaSourceType.toMimeTypeString(value));
            }
        };

        /**
         * Written as "duration" despite being private, because of the annotation. The value is in
         * milliseconds and is 0 if either time is missing. Start 10,000 and end 12,500 give 2,500.
         */
        @JsonProperty(DURATION)
        private long getDuration() {
            long duration = 0;
            // for images the start time and end time may be same, for audio and video their value gives duration
            if (startTime != null && endTime != null) {
                duration = endTime.getTime() - startTime.getTime();
            }
            return duration;
        }

        public MediaSource() {
        }

        public void setStartTime(Date date) {
            this.startTime = date;
        }

        public void setEndTime(Date date) {
            this.endTime = date;
        }

    }

    /**
     * sourceUrl and platformName are written under their field names. The platform is written as
     * its enum name and is FACEBOOK unless assigned.
     */
    public static class RepresentativeMediaSource {

        private static String SOURCE_URL = "source_url";

        private static String PLATFORM_NAME = "platform_name";

        public URL sourceUrl = null;

        public PlatformName platformName = PlatformName.FACEBOOK;

        public static enum PlatformName {
            FACEBOOK,
            WHATSAPP,
            GMAIL,
            TWITTER,
            SHARE_TO_ALL
        }
    }

    /**
     * Every setter is optional and build() performs no checks. Only mediaType is needed later, for
     * serialization and for getMediaByType.
     */
    public static class MediaBuilder {
        private Who who;

        private Place where;

        private TimeRange when;

        private List<IntentInstance> why;

        private List<VisualConcept> what;

        private MediaSource mediaSource;

        private List<RepresentativeMediaSource> representativeMediaSource;

        private String caption;

        private MediaType mediaType;

        public MediaBuilder() {
        }

        public MediaBuilder who(Who who) {
            this.who = who;
            return this;
        }

        public MediaBuilder where(Place place) {
            this.where = place;
            return this;
        }

        public MediaBuilder when(TimeRange timeRange) {
            this.when = timeRange;
            return this;
        }

        public MediaBuilder why(List<IntentInstance> intentInstance) {
            this.why = intentInstance;
            return this;
        }

        public MediaBuilder what(List<VisualConcept> visualConcept) {
            this.what = visualConcept;
            return this;
        }

        public MediaBuilder mediaSource(MediaSource mediaSource) {
            this.mediaSource = mediaSource;
            return this;
        }

        public MediaBuilder represetativeMediaSource(List<RepresentativeMediaSource> srcList) {
            this.representativeMediaSource = srcList;
            return this;
        }

        public MediaBuilder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public MediaBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Media build() {
            return new Media(this);
        }
    }

}
