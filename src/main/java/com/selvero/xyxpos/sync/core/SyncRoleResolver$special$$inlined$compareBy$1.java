/*
 * Packs three comparators into one class, chosen by the id given at construction. Id 0 orders
 * device profiles by master-since time. Id 1 ranks Ethernet locations ahead of all others. Any
 * other id orders peers by their profile's master-since time.
 */
package com.selvero.xyxpos.sync.core;

import com.selvero.xyxpos.sync.model.SyncDeviceLocation;
import com.selvero.xyxpos.sync.model.SyncDeviceProfile;
import com.selvero.xyxpos.sync.model.SyncPeer;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SyncRoleResolver$special$$inlined$compareBy$1 implements Comparator {
    public final int $r8$classId;

    public SyncRoleResolver$special$$inlined$compareBy$1(int classId) {
        this.$r8$classId = classId;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.$r8$classId) {
            case 0:
                return ComparisonsKt.compareValues(((SyncDeviceProfile) first).getMasterSinceMillis(), ((SyncDeviceProfile) second).getMasterSinceMillis());
            // Both sides map to 0 or 1, so two Ethernet locations compare equal (0 vs 0), and a
            // stable sort keeps their input order.
            case 1:
                // Ethernet locations sort before all others.
                return ComparisonsKt.compareValues(Integer.valueOf(Preconditions.isEthernet((SyncDeviceLocation) first) ? 0 : 1), Integer.valueOf(Preconditions.isEthernet((SyncDeviceLocation) second) ? 0 : 1));
            default:
                return ComparisonsKt.compareValues(((SyncPeer) first).getProfile().getMasterSinceMillis(), ((SyncPeer) second).getProfile().getMasterSinceMillis());
        }
    }
}
