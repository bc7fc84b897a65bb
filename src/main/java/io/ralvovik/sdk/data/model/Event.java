/*
 * Holds an event's title, its list of media and start and end times, built only through
 * EventBuilder, whose build call hands the builder to the private constructor. The builder carries
 * only the title and media, so the times are set at construction. An id is added later through
 * setId, and media can be filtered by type.
 */
package io.ralvovik.sdk.data.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event implements Serializable {

    @JsonProperty("title")
    private String title;

    @JsonProperty("media")
    public List<Media> mediaInEvent;

    @JsonProperty("start_time")
    private Date startTime;

    @JsonProperty("end_time")
    private Date endTime;

    private String objectId;

    private String id;

    private List<Event> children;

    private Event(EventBuilder eventBuilder) {
        this.title = eventBuilder.title;
        this.mediaInEvent = eventBuilder.mediaInEvent;

        // place holder values
        this.startTime = new Date(System.currentTimeMillis());
        this.endTime = new Date(System.currentTimeMillis());
    }

    public String objectId() {
        return objectId;
    }

    String id() {
        return id;
    }

    /**
     * Stores the numeric id as its decimal string in both objectId and id, so 42 gives "42" for
     * each.
     */
    void setId(long id) {
        objectId = String.valueOf(id);
        this.id = objectId;
    }

    /**
     * Returns null when no media list was set, otherwise a new list, possibly empty, holding the
     * media whose type equals the given one, in their original order.
     */
    List<Media> getMediaByType(Media.MediaType mediaType) {
        if (mediaInEvent != null) {
            List<Media> mediaList = new ArrayList<Media>();
            for (Media media: mediaInEvent) {
                if (media.mediaType().equals(mediaType)) {
                    mediaList.add(media);
                }
            }
            return mediaList;
        }
        return null;
    }

    static class EventBuilder {
        private String title;
        private List<Media> mediaInEvent;

        EventBuilder title(String title) {
            this.title = title;
            return this;
        }

        EventBuilder mediaInThisEvent(List<Media> mediaList) {
            this.mediaInEvent = mediaList;
            return this;
        }

        Event build() {
            return new Event(this);
        }
    }
}
