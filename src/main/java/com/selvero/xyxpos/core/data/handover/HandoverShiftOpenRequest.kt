/*
 * Holds the identity of a shift opening report, and construction fails when either ID is zero or
 * negative or any text field is blank. Equality, hash and string form all use the same five
 * fields, so two requests with equal values count as one key in sets and maps.
 */
package com.selvero.xyxpos.core.data.handover

class HandoverShiftOpenRequest(
    val deviceId: Long,
    val empId: Long,
    val sourceShiftId: String,
    val deviceSn: String,
    val beginTime: String
) {
    init {
        require(
            sourceShiftId.isNotBlank() &&
                deviceId > 0L &&
                deviceSn.isNotBlank() &&
                empId > 0L &&
                beginTime.isNotBlank()
        ) { "开班上报身份不完整" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HandoverShiftOpenRequest) return false
        return sourceShiftId == other.sourceShiftId &&
            deviceId == other.deviceId &&
            deviceSn == other.deviceSn &&
            empId == other.empId &&
            beginTime == other.beginTime
    }

    /**
     * Combines the fields in the same order as equals, multiplying by 31 before adding each next
     * hash.
     */
    override fun hashCode(): Int {
        var result = sourceShiftId.hashCode()
        result = 31 * result + deviceId.hashCode()
        result = 31 * result + deviceSn.hashCode()
        result = 31 * result + empId.hashCode()
        result = 31 * result + beginTime.hashCode()
        return result
    }

    override fun toString(): String =
        "HandoverShiftOpenRequest(sourceShiftId=$sourceShiftId, deviceId=$deviceId, deviceSn=$deviceSn, empId=$empId, beginTime=$beginTime)"
}
