/*
 * Carries a staff login claim with its request id and the session ids it supersedes.
 */
package com.selvero.xyxpos.core.data.staff

internal data class StaffLoginClaimPayload(
    val requestId: String,
    val staffId: Long,
    val staffName: String,
    val sessionId: String,
    val sn: String,
    val deviceName: String,
    val startedAtMillis: Long,
    val supersededSessionIds: Set<String>
)
