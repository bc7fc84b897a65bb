/*
 * Compile-time debug switches and log tags; every flag is false, so code guarded by these
 * constants does not run.
 */
package io.ralvovik.sdk.utils;

public class LogConfig {

    public static final boolean DEBUG = false;;


    public static final boolean DEBUG_ACTIVITY_FLOW = false;
    public static final String LOG_TAG_DEBUG_ACTIVITY_FLOW = "activity_flow";

    public static final boolean DEBUG_RECEIVER_FLOW = false;
    public static final String LOG_TAG_RECEIVER_FLOW = "receiver_flow";

    public static final boolean DEBUG_CAMERA  = false;

}
