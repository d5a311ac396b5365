/*
 * Holds three independent helpers. One applies keyed rows so that a bad row does not stop the
 * others. One derives a stable member-recharge identifier from a SHA-256 hash of canonical JSON.
 * One maps a settings section to the local snapshot parts it covers.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingSection
import java.security.MessageDigest
import java.util.concurrent.CancellationException

fun applyIndependentRows(
    rows: List<Map<String, Any?>>,
    keyOf: (Map<String, Any?>) -> String,
    apply: (Map<String, Any?>) -> Unit,
    recordFailure: (List<Map<String, Any?>>, Exception) -> Unit
) {
    // A row whose key cannot be computed is reported alone. Rows that share a key are reported
    // together and none of them is applied. For example, keys A, B, A report both A rows as
    // duplicates and apply only B. Cancellation is always rethrown.
    rows
        .mapNotNull { row ->
            try {
                keyOf(row) to row
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (exception: Exception) {
                recordFailure(listOf(row), exception)
                null
            }
        }
        .groupBy({ it.first }, { it.second })
        .values
        .mapNotNull { groupedRows ->
            try {
                require(groupedRows.size == 1) { "库存主数据包含重复目标" }
                apply(groupedRows.single())
                Unit
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (exception: Exception) {
                recordFailure(groupedRows, exception)
                null
            }
        }
}


@OptIn(ExperimentalStdlibApi::class)
fun create(firstKey: Long, secondKey: Long, sourceSn: String, reference: String?, body: String): String {
    // MapSortField orders the body's keys, so the same content in a different key order hashes the
    // same. WriteMapNullValue keeps null fields, and a null reference is written as null in the
    // list.
    val canonical = JSON.toJSONString(
        listOf(
            firstKey,
            secondKey,
            sourceSn,
            reference,
            JSON.parseObject(body)
        ),
        SerializerFeature.MapSortField,
        SerializerFeature.WriteMapNullValue
    )
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    // The result is the prefix followed by 64 hex characters from the 32-byte digest.
    return "member-recharge-" + digest.toHexString()
}

/**
 * Sections are matched by ordinal, so reordering SettingSection entries changes this mapping.
 * Ordinals not listed here, such as 3, 4 or 6 to 8, get an empty list.
 */
fun SettingSection.localSnapshotParts(): List<SettingLocalSnapshotPart> =
    when (ordinal) {
        0 -> listOf(SettingLocalSnapshotPart.SYSTEM)
        1 -> listOf(
            SettingLocalSnapshotPart.SYSTEM,
            SettingLocalSnapshotPart.BUSINESS_FLOW,
            SettingLocalSnapshotPart.BUSINESS_PREFERENCES,
            SettingLocalSnapshotPart.TABLE_AREA
        )
        2 -> listOf(
            SettingLocalSnapshotPart.SYSTEM,
            SettingLocalSnapshotPart.KDS_TIMEOUT,
            SettingLocalSnapshotPart.KDS_STATION
        )
        5 -> listOf(SettingLocalSnapshotPart.CASH_DRAWER)
        9 -> listOf(SettingLocalSnapshotPart.CUSTOMER_DISPLAY)
        10 -> listOf(SettingLocalSnapshotPart.ABOUT)
        else -> emptyList()
    }
