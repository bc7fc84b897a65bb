/*
 * Count, max, min and average for one period, plus its per-step series.
 */
package io.ralvovik.sdk.dashboard.model;

import java.util.List;

public class AggregateStats {
    public int count = 0;
    public int max = 0;
    public int min = 0;
    public double avg = 0.0;
    public List<TimePeriodStats> tp_stats;
}
