/*
 * Per-period lists of place clusters, read from Firebase by field name with unknown keys ignored.
 * PlacesMapGadget picks one list by period and draws each element's count at its centroid.
 */
package io.ralvovik.sdk.dashboard.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

@IgnoreExtraProperties
public class PlaceStats {
    public List<PlaceStatElement> last12m;
    public List<PlaceStatElement> last30d;
    public List<PlaceStatElement> last24h;
    public List<PlaceStatElement> today;

    /**
     * The map gadget skips elements whose region_centroid is null.
     */
    public static class PlaceStatElement {
        public int count = 0;
        public String intent_category;
        public String top_intent;
        public String top_intent_emoji_id;
        public String top_intent_resource_uri;
        public String top_intent_unicode;
        public RegionCentroid region_centroid;
    }
    /**
     * Latitude and longitude in degrees, passed straight into a LatLng.
     */
    public static class RegionCentroid {
        public double latitude;
        public double longitude;
    }
}
