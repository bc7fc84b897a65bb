/*
 * Start and end instants built from epoch milliseconds, serialized as start_time and end_time.
 */
package io.ralvovik.sdk.data.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class TimeRange {

    @JsonProperty("start_time")
    private Date startTime;

    @JsonProperty("end_time")
    private Date endTime;

    private final static String START_TIME = "start_time";

    private final static String END_TIME = "end_time";

    /**
     * The Long arguments are unboxed, so passing null fails here.
     */
    public TimeRange(Long startTimeInMillisec,  Long endTimeInMillisec) {
        this.startTime = new Date(startTimeInMillisec);
        this.endTime = new Date(endTimeInMillisec);
    }

}
