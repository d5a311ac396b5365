/*
 * Identifies the device and session a handover command came from. Equality stays generated, while
 * the hash and the text start with sn.
 */
package com.selvero.xyxpos.core.data.handover

data class HandoverCommandSource(
    val deviceId: Long,
    val sn: String,
    val deviceSn: String,
    val sessionId: String
) {
    // Hashed and printed in sn, deviceId, deviceSn, sessionId order.
    override fun hashCode(): Int {
        // Each field is added and then multiplied by 31, except sessionId, which is added last.
        var result = sn.hashCode() * 31
        result = (result + deviceId.hashCode()) * 31
        result = (result + deviceSn.hashCode()) * 31
        return result + sessionId.hashCode()
    }

    override fun toString(): String =
        "HandoverCommandSource(sn=$sn, deviceId=$deviceId, deviceSn=$deviceSn, sessionId=$sessionId)"
}
