/*
 * Sorts device profiles in ascending order of sn.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import java.util.Comparator
import kotlin.comparisons.compareValues

class PickupSyncReadComparator : Comparator<SyncDeviceProfile> {
    /**
     * compareValues ranks a null sn first and two nulls as equal.
     */
    override fun compare(a: SyncDeviceProfile, b: SyncDeviceProfile): Int = compareValues(a.sn, b.sn)
}
