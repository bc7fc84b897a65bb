/*
 * Per-period aggregate figures read from Firebase; unknown keys in the snapshot are ignored.
 */
package io.ralvovik.sdk.dashboard.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class PeopleStats {
    public AggregateStats last12m;
    public AggregateStats last30d;
    public AggregateStats last24h;
    public AggregateStats today;
}
