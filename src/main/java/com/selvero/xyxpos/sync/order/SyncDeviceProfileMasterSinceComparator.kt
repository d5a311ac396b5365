/*
 * Orders device profiles by ascending masterSinceMillis, so the profile with the smallest value
 * sorts first.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceProfile

class SyncDeviceProfileMasterSinceComparator : Comparator<SyncDeviceProfile> {
    override fun compare(a: SyncDeviceProfile, b: SyncDeviceProfile): Int {
        return compareValues(a.masterSinceMillis, b.masterSinceMillis)
    }
}
