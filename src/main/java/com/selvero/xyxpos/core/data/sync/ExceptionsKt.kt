/*
 * Writes and reads the list of per-target terminal rejections kept in an outbox row's error text,
 * as a JSON object tagged with the format target_rejections_v1. decodeTerminalMetadataStrict
 * serves validation and throws on any malformed part. decodeFailClosed reads the same text
 * leniently and drops what it cannot use. encode produces the tagged form and drops blank and
 * repeated targets, two of the checks the strict reader makes.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.data.sync

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.sync.SyncOutboxTargetRejection
import org.json.JSONObject

public fun decodeTerminalMetadataStrict(encoded: String?): List<SyncOutboxTargetRejection>? {
    if (encoded.isNullOrBlank()) return null
    val trimmed = encoded.trim()
    // Only text that looks like the tagged object is decoded; anything else, such as a plain error
    // message, gives null instead of an exception.
    if (!(trimmed.startsWith("{") && trimmed.contains("\"format\"") && trimmed.contains("target_rejections_v1"))) return null
    val root = runCatching {
        JSON.parseObject(trimmed)
    }.getOrElse { error ->
        throw IllegalArgumentException("Outbox terminal rejection metadata is corrupted", error)
    }
    // The prefilter only saw the token somewhere in the text, so the format field itself must
    // equal it here.
    require(root.getString("format") == "target_rejections_v1") {
        "Outbox terminal rejection format is invalid"
    }
    val items = root.getJSONArray("rejections")
        ?: throw IllegalArgumentException("Outbox terminal rejection items are missing")
    val rejections = items.mapIndexed { index, value ->
        val item = value as? com.alibaba.fastjson.JSONObject ?: throw IllegalArgumentException(
            "Outbox terminal rejection item is invalid index=$index",
        )
        // Target and code are trimmed before the blank checks and stored trimmed, while the
        // message is kept exactly as written.
        val target = (item.getString("targetSn") ?: "").trim()
        val code = (item.getString("errorCode") ?: "").trim()
        require(target.isNotBlank()) { "Outbox terminal rejection target is blank index=$index" }
        require(code.isNotBlank()) { "Outbox terminal rejection code is blank index=$index" }
        val message = item.getString("message") ?: ""
        // A missing or negative timestamp fails; zero is accepted.
        val timestamp = item.getLong("rejectedAtMillis")?.takeIf { it >= 0L }
            ?: throw IllegalArgumentException("Outbox terminal rejection timestamp is invalid index=$index")
        SyncOutboxTargetRejection(
            targetSn = target,
            errorCode = code,
            message = message,
            rejectedAtMillis = timestamp,
        )
    }
    // Duplicates are counted after trimming, so "A" and " A " both become "A" and are refused.
    require(rejections.map { it.targetSn }.distinct().size == rejections.size) {
        "Outbox terminal rejection contains duplicate targets"
    }
    return rejections
}

/**
 * Lenient decoding: unreadable metadata yields no rejections, and a record that needs review
 * without any rejection gets a synthetic local one.
 */
public fun decodeFailClosed(
    fallbackRejectedAtMillis: Long,
    state: String,
    encoded: String?,
): List<SyncOutboxTargetRejection> {
    val rejections: List<SyncOutboxTargetRejection> = if (encoded.isNullOrBlank()) {
        emptyList()
    } else {
        // Any parse or cast failure inside this block turns into an empty list rather than an
        // exception.
        runCatching<List<SyncOutboxTargetRejection>> {
            val root = JSON.parseObject(encoded)
            if (root.getString("format") != "target_rejections_v1") {
                emptyList()
            } else {
                // Items that are not objects or have a blank target are skipped. The first item
                // per target wins, and a missing timestamp reads as 0, with negatives clamped to
                // 0.
                val items = root.getJSONArray("rejections")?.let { array ->
                    (0 until array.size).map { index -> array[index] }
                }.orEmpty()
                items.mapNotNull { value ->
                    val item = value as? com.alibaba.fastjson.JSONObject ?: return@mapNotNull null
                    val target = (item.getString("targetSn") ?: "").trim()
                    if (target.isBlank()) return@mapNotNull null
                    SyncOutboxTargetRejection(
                        targetSn = target,
                        errorCode = item.getString("errorCode") ?: "",
                        message = item.getString("message") ?: "",
                        rejectedAtMillis = item.getLongValue("rejectedAtMillis").coerceAtLeast(0L),
                    )
                }.distinctBy { rejection -> rejection.targetSn }
            }
        }.getOrDefault(emptyList())
    }
    // Only a NEEDS_REVIEW record gets the synthetic entry, so an event under review always reports
    // at least one rejection.
    if (rejections.isEmpty() && state == "NEEDS_REVIEW") {
        return listOf(
            SyncOutboxTargetRejection(
                targetSn = "__local_outbox__",
                errorCode = "OUTBOX_REJECTION_METADATA_INVALID",
                message = "terminal rejection metadata is missing or corrupted",
                rejectedAtMillis = fallbackRejectedAtMillis.coerceAtLeast(0L),
            ),
        )
    }
    return rejections
}

public fun encode(rejections: List<SyncOutboxTargetRejection>): String {
    val items = JSONArray()
    // distinctBy runs before sorting, so for a repeated target the first one in input order is
    // kept, not the newest; the output is ordered newest first.
    rejections.asSequence()
        .filter { rejection -> rejection.targetSn.isNotBlank() }
        .distinctBy { rejection -> rejection.targetSn }
        .sortedByDescending { rejection -> rejection.rejectedAtMillis }
        .forEach { rejection ->
            val item = com.alibaba.fastjson.JSONObject(true)
            item.put("targetSn", rejection.targetSn)
            item.put("errorCode", rejection.errorCode)
            item.put("message", rejection.message)
            item.put("rejectedAtMillis", rejection.rejectedAtMillis)
            items.add(item)
        }
    // Ordered objects keep format before rejections and item keys in put order, so the same list
    // always encodes to the same text.
    val root = com.alibaba.fastjson.JSONObject(true)
    root.put("format", "target_rejections_v1")
    root.put("rejections", items)
    return root.toJSONString()
}
