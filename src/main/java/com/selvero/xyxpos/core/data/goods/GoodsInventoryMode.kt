/*
 * Builds shop inventory report batches and decodes goods status change messages, and maps three
 * wire strings to inventory modes. create checks that a batch belongs to one shop, normalizes each
 * entity's quantities through GoodsInventoryQuantity, and sorts the items. It then hashes them
 * with buildIdempotencyKey, so the same items give the same key whatever order they arrive in.
 * decode rejects the whole message when the shop id is missing or invalid, but drops a bad item on
 * its own and reports it through the callback.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.sync.order.syncArray
import com.selvero.xyxpos.sync.order.syncBoolean
import com.selvero.xyxpos.sync.order.syncLong
import com.selvero.xyxpos.sync.order.syncLongValue
import java.security.MessageDigest
import java.util.concurrent.CancellationException

enum class GoodsInventoryMode(val value: String) {
    TOTAL("total"),
    PERIOD_LIMIT("period"),
    COMBINED("both"),
    ;

    companion object {
        fun fromValue(value: String?): GoodsInventoryMode? {
            // Matching is exact and case-sensitive, so null or an unknown string gives null.
            return entries.firstOrNull { it.value == value }
        }

        fun create(
            shopId: Long,
            trigger: String,
            entities: List<GoodsInventoryEntity>,
            reportedAtMillis: Long = System.currentTimeMillis(),
        ): GoodsInventoryReportRequest {
            // Each of these preconditions throws IllegalArgumentException, which rejects an empty
            // batch or one that mixes shops before any work is done.
            require(shopId > 0) { "库存上报必须绑定有效店铺" }
            require(entities.isNotEmpty()) { "库存上报批次不能为空" }
            require(entities.all { it.deptId == shopId }) { "库存上报批次包含其它店铺数据" }
            // The items are sorted by targetType, targetId, then specId before hashing, which
            // keeps the key independent of the order of the entities.
            val items =
                entities.map {
                    // A null count means unlimited, and any negative count collapses to -1, so -5
                    // is reported as -1.
                    val setCount = GoodsInventoryQuantity.normalize(it.count ?: GoodsInventoryQuantity.UNLIMITED)
                    GoodsInventoryReportItem(
                        targetType = it.targetType,
                        targetId = it.targetId,
                        specId = it.specId,
                        isSpec = it.isSpec,
                        setCount = setCount,
                        deductCount = CursorUtil.snapshotDeductCount(it)?.let(GoodsInventoryQuantity::normalize),
                        // 不限量的库存今日剩余同样按不限量上报
                        todayRemainingCount =
                            if (setCount.signum() < 0) {
                                // When the set count is unlimited, today's remainder is reported
                                // as -1 without computing availability.
                                GoodsInventoryQuantity.UNLIMITED
                            } else {
                                // Otherwise the computed availability is clamped at zero and then
                                // normalized, so a computed -2.5 is reported as 0.
                                EdgeToEdgeBase.available(setCount, it.inventoryMode, it.dailyLimit, it.deductCount, it.remainToday)
                                    .max(GoodsInventoryQuantity.ZERO)
                                    .let(GoodsInventoryQuantity::normalize)
                            },
                        inventoryMode = it.inventoryMode,
                        dailyLimit = it.dailyLimit?.let(GoodsInventoryQuantity::normalize),
                        version = (it.version ?: 0).coerceAtLeast(0),
                    )
                }.sortedWith(
                    compareBy<GoodsInventoryReportItem> { it.targetType }
                        .thenBy { it.targetId }
                        .thenBy { it.specId },
                )
            // generatedAtMillis and trigger are not part of the key, so two reports of the same
            // items made at different times share one key.
            return GoodsInventoryReportRequest(
                shopId = shopId,
                idempotencyKey = buildIdempotencyKey(shopId, items),
                generatedAtMillis = reportedAtMillis,
                trigger = trigger,
                items = items,
            )
        }

        internal fun buildIdempotencyKey(
            shopId: Long,
            items: List<GoodsInventoryReportItem>,
        ): String {
            // The payload is "1|", the shop id, then one "|"-prefixed record per item with
            // colon-separated fields. Null optional fields are written as "~", and quantities go
            // through format, so 1.50 and 1.5 produce the same text.
            val payload =
                buildString {
                    append("1|")
                    append(shopId)
                    items.forEach { item ->
                        append('|')
                        append(item.targetType)
                        append(':')
                        append(item.targetId)
                        append(':')
                        append(item.specId)
                        append(':')
                        append(item.isSpec)
                        append(':')
                        append(GoodsInventoryQuantity.format(item.setCount))
                        append(':')
                        append(item.deductCount?.let(GoodsInventoryQuantity::format) ?: "~")
                        append(':')
                        append(GoodsInventoryQuantity.format(item.todayRemainingCount))
                        append(':')
                        append(item.inventoryMode ?: "~")
                        append(':')
                        append(item.dailyLimit?.let(GoodsInventoryQuantity::format) ?: "~")
                        append(':')
                        append(item.version)
                    }
                }
            // The SHA-256 digest of the UTF-8 payload is rendered as 64 lowercase hex characters,
            // two per byte.
            return MessageDigest.getInstance("SHA-256")
                .digest(payload.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }

        fun decode(
            body: String,
            reportInvalidItem: (String, Throwable) -> Unit = { _, _ -> },
        ): GoodsStatusChangedSyncPayload {
            // Malformed JSON throws here and fails the whole decode.
            val root = JSON.parseObject(body)
            // A missing, zero or negative shopId throws IllegalStateException and rejects the
            // whole message.
            val shopId = root.syncLong("shopId")
                ?.takeIf { it > 0L }
                ?: error("Missing valid goods status shopId")
            return GoodsStatusChangedSyncPayload(
                shopId = shopId,
                trigger = root.getString("trigger").orEmpty(),
                changedAtMillis = root.syncLongValue("changedAtMillis"),
                items =
                    (root.syncArray("items")?.toList().orEmpty())
                        .mapIndexedNotNull { index, raw ->
                            try {
                                val item =
                                    raw as? JSONObject
                                        ?: error("Invalid goods status item at index=$index")
                                GoodsStatusChangedItem(
                                    targetType =
                                        GoodsStatusTargetType.fromValue(item.getString("targetType"))
                                            ?: error("Invalid goods status targetType at index=$index"),
                                    targetId =
                                        item.syncLong("targetId")?.takeIf { it > 0L }
                                            ?: error("Missing goods status targetId at index=$index"),
                                    enabled =
                                        item.syncBoolean("enabled")
                                            ?: error("Missing goods status enabled at index=$index"),
                                )
                            } catch (error: CancellationException) {
                                // CancellationException is itself an Exception, so it must be
                                // caught first and rethrown rather than reported as a bad item.
                                throw error
                            } catch (error: Exception) {
                                // Any other failure reports the index and raw value, skips only
                                // this item and keeps decoding the rest.
                                reportInvalidItem("index=$index raw=$raw", error)
                                null
                            }
                        },
                snapshotVersion =
                    root.getJSONObject("snapshotVersion")?.let { version ->
                        GoodsStatusSnapshotVersion(
                            term = requireNotNull(version.getString("term")),
                            sequence = version.getLongValue("sequence"),
                        )
                    },
            )
        }
    }
}
