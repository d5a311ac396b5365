/*
 * Holds one staff login on a shop and device, with its start time.
 */
package com.selvero.xyxpos.core.data.staff

data class PosStaffLoginSession(
    val shopId: Long,
    val staffId: Long,
    val staffName: String,
    val sessionId: String,
    val sn: String,
    val deviceName: String,
    val startedAtMillis: Long
)
