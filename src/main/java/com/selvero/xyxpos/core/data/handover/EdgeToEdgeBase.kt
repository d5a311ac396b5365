/*
 * Parses the local-commit JSON that HandoverRecoveryRecord.create writes into a
 * HandoverLocalCommitSnapshot. The "record" object becomes a HandoverRecordEntity, and four id
 * arrays become lists of longs. The key names read here must match the ones create puts.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * Reader of a handover's local commit (`HandoverRecoveryRecord.localCommitJson`) that callers
 * reach as `EdgeToEdgeBase` (merged by the shrinker into androidx.activity's EdgeToEdgeBase): the
 * handover row and the ids committed with it, under the field names of
 * [HandoverLocalCommitSnapshot] and [HandoverRecordEntity].
 */
internal object EdgeToEdgeBase {

    /**
     * A missing array gives an empty list. Each element is cast to Number, so a string element
     * throws ClassCastException.
     */
    private fun ids(json: JSONObject, key: String): ArrayList<Long> =
        (json.getJSONArray(key) ?: JSONArray()).mapTo(ArrayList()) { (it as Number).toLong() }

    fun fromJson(value: String): HandoverLocalCommitSnapshot {
        val json = JSON.parseObject(value)
        // Only the record object is required; a snapshot without it fails with
        // IllegalArgumentException.
        val row = requireNotNull(json.getJSONObject("record")) { "交班收尾快照缺少交班记录" }
        // Missing amounts default to zero and missing texts to empty. deptId and remoteHandoverId
        // are read with getLong, so they stay null when absent, as remoteHandoverId is in what
        // create writes.
        val record = HandoverRecordEntity(
            id = row.getLongValue("id"),
            deptId = row.getLong("deptId"),
            empId = row.getLongValue("empId"),
            beginTime = row.getString("beginTime").orEmpty(),
            endTime = row.getString("endTime").orEmpty(),
            originalCashReserve = row.getBigDecimal("originalCashReserve") ?: java.math.BigDecimal.ZERO,
            modifiedCashReserve = row.getBigDecimal("modifiedCashReserve") ?: java.math.BigDecimal.ZERO,
            originalCash = row.getBigDecimal("originalCash") ?: java.math.BigDecimal.ZERO,
            modifiedCash = row.getBigDecimal("modifiedCash") ?: java.math.BigDecimal.ZERO,
            cashierPayment = row.getBigDecimal("cashierPayment") ?: java.math.BigDecimal.ZERO,
            otherPayment = row.getBigDecimal("otherPayment") ?: java.math.BigDecimal.ZERO,
            createTime = row.getString("createTime").orEmpty(),
            remoteHandoverId = row.getLong("remoteHandoverId"),
            isDeleted = row.getBooleanValue("isDeleted"),
            deletedAt = row.getLongValue("deletedAt"),
        )
        // The four lists are passed by position, in the same order create writes them under their
        // keys.
        return HandoverLocalCommitSnapshot(
            record,
            ids(json, "orderIds"),
            ids(json, "paymentIds"),
            ids(json, "rechargeIds"),
            ids(json, "syncOrderIds"),
        )
    }
}
