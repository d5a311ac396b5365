/*
 * Pairs a time span in milliseconds with the list of metric snapshots taken over it. The
 * constructor stores the caller's list itself, so later changes to that list show up in this
 * window and in its equals and hashCode. It does not check that the end comes after the start.
 */
package com.selvero.xyxpos.sync.metrics;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

import java.util.ArrayList;

public final class SyncDistributionMetricWindow {
    public final ArrayList<SyncDistributionMetricSnapshot> buckets;
    public final long endedAtMillis;
    public final long startedAtMillis;

    public SyncDistributionMetricWindow(long startedAtMillis, long endedAtMillis, ArrayList<SyncDistributionMetricSnapshot> arrayList) {
        this.startedAtMillis = startedAtMillis;
        this.endedAtMillis = endedAtMillis;
        this.buckets = arrayList;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SyncDistributionMetricWindow) {
            SyncDistributionMetricWindow syncDistributionMetricWindow = (SyncDistributionMetricWindow) obj;
            // Windows are equal only when both bounds match and the bucket lists hold equal
            // snapshots in the same order.
            if (this.startedAtMillis == syncDistributionMetricWindow.startedAtMillis && this.endedAtMillis == syncDistributionMetricWindow.endedAtMillis && this.buckets.equals(syncDistributionMetricWindow.buckets)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public int hashCode() {
        return this.buckets.hashCode() + Anchor$$ExternalSyntheticOutline0.m(this.endedAtMillis, Long.hashCode(this.startedAtMillis) * 31, 31);
    }

    /**
     * The buckets are printed through ArrayList's own toString, which calls each snapshot's
     * toString in turn.
     */
    public String toString() {
        StringBuilder startBuilderWithLong = Anchor$$ExternalSyntheticOutline0.m(this.startedAtMillis, "SyncDistributionMetricWindow(startedAtMillis=", ", endedAtMillis=");
        startBuilderWithLong.append(this.endedAtMillis);
        startBuilderWithLong.append(", buckets=");
        startBuilderWithLong.append(this.buckets);
        startBuilderWithLong.append(")");
        return startBuilderWithLong.toString();
    }
}
