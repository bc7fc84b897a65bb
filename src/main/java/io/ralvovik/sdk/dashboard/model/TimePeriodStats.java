/*
 * One point of an AggregateStats series: a time label, how long ago it was, and a value.
 */
package io.ralvovik.sdk.dashboard.model;

public class TimePeriodStats {
    public String time;
    public int time_ago = 0;
    public String time_ago_unit;
    public int value = 0;
}
