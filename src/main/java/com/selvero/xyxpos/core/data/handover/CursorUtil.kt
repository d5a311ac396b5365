/*
 * Keeps one handover recovery record per shop and shift as JSON text in the core key-value table.
 * encode turns every field of the record into one JSON object. decodeStoredRecord reads that text
 * back into a record and checks it against the shop and shift it was looked up by. load joins the
 * key lookup and the decode. Both encode and decodeStoredRecord spell out the same field names, so
 * a field renamed or added in one must be changed in the other too, or it reads back as a default.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao

/**
 * The store of accepted handover commands that callers reach as `CursorUtil` (merged by the
 * shrinker into androidx.room.util.CursorUtil): one [HandoverRecoveryRecord] per shop and shift in
 * core_key_value under `master_handover_command:v1:<shop>:<shift>`, the key the recovery pass and
 * the business-data reset read.
 */
internal object CursorUtil {

    /**
     * The key holds both shop and shift, so each shift has its own row. decodeStoredRecord checks
     * the decoded ids against these same two values.
     */
    fun storageKey(shopId: Long, shiftId: String): String = "master_handover_command:v1:$shopId:$shiftId"

    fun encode(record: HandoverRecoveryRecord): String =
        JSONObject(true).apply {
            put("shopId", record.shopId)
            put("shiftId", record.shiftId)
            put("staffId", record.staffId)
            put("sessionId", record.sessionId)
            put("sourceSn", record.sourceSn)
            put("shiftStartAtMillis", record.shiftStartAtMillis)
            put("handoverId", record.handoverId)
            put("handoverAtMillis", record.handoverAtMillis)
            // toPlainString writes no exponent, so 1E+3 is stored as "1000". getBigDecimal reads
            // the string back with its scale, so 2.50 stays 2.50.
            put("totalPayment", record.totalPayment.toPlainString())
            put("includeMemberBalance", record.includeMemberBalance)
            put("createTimeText", record.createTimeText)
            put("beginTimeText", record.beginTimeText)
            put("endTimeText", record.endTimeText)
            put("reportRequestJson", record.reportRequestJson)
            put("remoteAccepted", record.remoteAccepted)
            put("localCommitJson", record.localCommitJson)
            // The remote id is null until the backend accepts the report. fastjson leaves null
            // values out of the text by default, and getLong returns null for the missing key, so
            // the value comes back as null. printPayload behaves the same way.
            put("remoteHandoverId", record.remoteHandoverId)
            put("printPayload", record.printPayload)
        }.toJSONString()

    /** Decodes a stored command; one stored under another shop or shift is refused. */
    fun decodeStoredRecord(shopId: Long, shiftId: String, value: String?): HandoverRecoveryRecord {
        // A null stored value fails here with IllegalArgumentException, before any parsing.
        val json = JSON.parseObject(requireNotNull(value) { "交班恢复记录为空" })
        // A missing number reads as 0, a missing boolean as false and a missing string as empty.
        // totalPayment must be present, while remoteHandoverId and printPayload can stay null.
        val record = HandoverRecoveryRecord(
            shopId = json.getLongValue("shopId"),
            shiftId = json.getString("shiftId").orEmpty(),
            staffId = json.getLongValue("staffId"),
            sessionId = json.getString("sessionId").orEmpty(),
            sourceSn = json.getString("sourceSn").orEmpty(),
            shiftStartAtMillis = json.getLongValue("shiftStartAtMillis"),
            handoverId = json.getLongValue("handoverId"),
            handoverAtMillis = json.getLongValue("handoverAtMillis"),
            totalPayment = requireNotNull(json.getBigDecimal("totalPayment")) { "交班恢复记录缺少金额" },
            includeMemberBalance = json.getBooleanValue("includeMemberBalance"),
            createTimeText = json.getString("createTimeText").orEmpty(),
            beginTimeText = json.getString("beginTimeText").orEmpty(),
            endTimeText = json.getString("endTimeText").orEmpty(),
            reportRequestJson = json.getString("reportRequestJson").orEmpty(),
            remoteAccepted = json.getBooleanValue("remoteAccepted"),
            localCommitJson = json.getString("localCommitJson").orEmpty(),
            remoteHandoverId = json.getLong("remoteHandoverId"),
            printPayload = json.getString("printPayload"),
        )
        // Example: a row found under shift "A" whose text says shiftId "B" throws
        // HANDOVER_REQUEST_IDENTITY_CONFLICT, so it is not returned as shift A's record.
        require(record.shopId == shopId && record.shiftId == shiftId) { "HANDOVER_REQUEST_IDENTITY_CONFLICT" }
        return record
    }

    /**
     * When no row exists this returns null. A row that exists but holds a null value or belongs to
     * another shop or shift throws instead.
     */
    fun load(dao: CoreKeyValueDao, shopId: Long, shiftId: String): HandoverRecoveryRecord? =
        dao.getByKey(storageKey(shopId, shiftId))?.let { decodeStoredRecord(shopId, shiftId, it.value) }
}
