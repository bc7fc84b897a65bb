/*
 * Per-period lists of intent counts, read from Firebase by field name; keys the class lacks are
 * ignored.
 */
package io.ralvovik.sdk.dashboard.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

@IgnoreExtraProperties
public class IntentStats {
    public List<IntentStatElement> last12m;
    public List<IntentStatElement> last30d;
    public List<IntentStatElement> last24h;
    public List<IntentStatElement> today;

    /**
     * One intent's count for a period, with its category and display data.
     */
    public static class IntentStatElement {
        public String intent_name;
        public int count = 0;
        public String intent_category_name;
        public String intent_emoji_id;
        public String intent_resource_uri;
        public String intent_unicode;
        public String intent_used_synonym;
    }
}
