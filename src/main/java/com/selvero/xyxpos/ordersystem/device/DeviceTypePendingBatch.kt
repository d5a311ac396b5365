/*
 * Pairs a list of JSON records with an unresolved count; equality and hashing use both fields, and
 * toString prints records before the count.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject

internal data class DeviceTypePendingBatch(
    val unresolvedCount: Int,
    val records: List<JSONObject>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceTypePendingBatch) return false
        if (records != other.records) return false
        return unresolvedCount == other.unresolvedCount
    }

    /**
     * For example, a records hash of 2 and a count of 3 give 65.
     */
    override fun hashCode(): Int = records.hashCode() * 31 + unresolvedCount.hashCode()

    override fun toString(): String =
        "DeviceTypePendingBatch(records=$records, unresolvedCount=$unresolvedCount)"
}
