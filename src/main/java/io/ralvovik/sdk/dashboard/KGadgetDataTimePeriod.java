/*
 * Time ranges a dashboard gadget can show, passed to it as a serializable fragment argument.
 */
package io.ralvovik.sdk.dashboard;

public enum KGadgetDataTimePeriod {
    TODAY,
    LAST_24_HOURS,
    LAST_30_DAYS,
    LAST_12_MONTHS
}
