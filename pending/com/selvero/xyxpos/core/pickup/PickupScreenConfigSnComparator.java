package com.selvero.xyxpos.core.pickup;

import java.util.Comparator;

import kotlin.text.AppHexFormatKt;

/**
 * Sorts PickupScreenConfig by sn. Both classId branches give the same order.
 */
public final class PickupScreenConfigSnComparator implements Comparator {
    public final int classId;

    public PickupScreenConfigSnComparator(int classId) {
        this.classId = classId;
    }

    @Override
    public final int compare(Object e1, Object e2) {
        switch (this.classId) {
            case 0:
                return AppHexFormatKt.compareValues(((PickupScreenConfig) e1).sn, ((PickupScreenConfig) e2).sn);
            default:
                return AppHexFormatKt.compareValues(((PickupScreenConfig) e1).sn, ((PickupScreenConfig) e2).sn);
        }
    }

}
