/*
 * Orders PickupScreenConfig objects by ascending getSn() using Kotlin's compareValues, which ranks
 * null below any non-null value. Arguments of any other type throw ClassCastException.
 */
package com.selvero.xyxpos.core.pickup;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PickupScreenConfigSnComparator implements Comparator {
    public final int classId;

    public PickupScreenConfigSnComparator(int classId) {
        this.classId = classId;
    }

    @Override
    public final int compare(Object e1, Object e2) {
        // Both branches run the same sn comparison, so classId never changes the ordering.
        switch (this.classId) {
            case 0:
                return ComparisonsKt.compareValues(((PickupScreenConfig) e1).getSn(), ((PickupScreenConfig) e2).getSn());
            default:
                return ComparisonsKt.compareValues(((PickupScreenConfig) e1).getSn(), ((PickupScreenConfig) e2).getSn());
        }
    }

}
