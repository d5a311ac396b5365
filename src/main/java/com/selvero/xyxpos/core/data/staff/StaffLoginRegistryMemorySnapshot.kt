/*
 * Holds login sessions keyed by sn and removed session ids mapped to Longs.
 */
package com.selvero.xyxpos.core.data.staff

data class StaffLoginRegistryMemorySnapshot(
    val sessionsBySn: Map<String, PosStaffLoginSession>,
    val removedSessionIds: Map<String, Long>,
)
