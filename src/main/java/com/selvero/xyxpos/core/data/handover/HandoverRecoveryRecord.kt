/*
 * Fixes one handover's shop, staff, shift, session, request texts and server outcome. The init
 * block checks these with require, which throws IllegalArgumentException, so a record with a
 * missing identity or a blank text can never be built.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

data class HandoverRecoveryRecord(
    val shopId: Long,
    val shiftId: String,
    val staffId: Long,
    val sessionId: String,
    val sourceSn: String,
    val shiftStartAtMillis: Long,
    val handoverId: Long,
    val handoverAtMillis: Long,
    val totalPayment: BigDecimal,
    val includeMemberBalance: Boolean,
    val createTimeText: String,
    val beginTimeText: String,
    val endTimeText: String,
    val reportRequestJson: String,
    val remoteAccepted: Boolean,
    val localCommitJson: String,
    val remoteHandoverId: Long?,
    val printPayload: String?,
) {
    init {
        // A server id needs an accepted submit and must be positive: remoteAccepted=false with
        // remoteHandoverId=7 throws, while remoteAccepted=true with null passes.
        require(remoteHandoverId == null || (remoteAccepted && remoteHandoverId > 0L)) {
            "交班服务器主键必须来自已确认的成功回执"
        }
        // Ids and millisecond times must be above zero, so 0 fails.
        require(shopId > 0L && staffId > 0L && shiftStartAtMillis > 0L) {
            "交班恢复记录缺少固定门店、员工或班次时间"
        }
        require(shiftId.isNotBlank() && sessionId.isNotBlank() && sourceSn.isNotBlank() &&
            handoverId > 0L && handoverAtMillis > 0L
        ) {
            "交班恢复记录缺少固定班次、登录批次或交班标识"
        }
        // isNotBlank also rejects whitespace-only text; printPayload is never checked and may be
        // null.
        require(createTimeText.isNotBlank() && beginTimeText.isNotBlank() &&
            endTimeText.isNotBlank() && reportRequestJson.isNotBlank() &&
            localCommitJson.isNotBlank()
        ) {
            "交班恢复记录缺少固定请求时间或请求正文"
        }
    }

    /** Holds the factory of a new record (HandoverRecoveryRecordCreate.kt). */
    companion object
}
