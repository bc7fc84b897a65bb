/*
 * Firebase fills one AggregateStats per period key and ignores unknown keys.
 */
package io.ralvovik.sdk.dashboard.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class FrequencyStats {
    public AggregateStats last12m;
    public AggregateStats last30d;
    public AggregateStats last24h;
    public AggregateStats today;
}
