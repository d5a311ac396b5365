/*
 * Decodes a JSON inventory body with fastjson into a shop id, trigger, schema version and a list
 * of inventory items. decode is the only entry point. It rejects the whole body on a bad shop id,
 * then builds items one at a time. Items that fail are reported and dropped, so the result can
 * hold fewer items than the incoming array.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.CancellationException

/**
 * Body of an INVENTORY_CHANGED message and of an inventory configuration reply: absolute snapshots
 * of the shop's inventory rows (schemaVersion 4).
 */
data class GoodsInventoryChangedSyncPayload(
    val shopId: Long,
    val trigger: String,
    val schemaVersion: Int,
    val items: ArrayList<GoodsInventoryChangedItem>,
) {
    companion object {
        /**
         * A missing or non-positive shopId fails the whole body; an item that does not decode is
         * handed to [reportInvalidItem] and left out, as the goods-status decoder does.
         */
        fun decode(
            body: String,
            reportInvalidItem: (Exception) -> Unit = {},
        ): GoodsInventoryChangedSyncPayload {
            // If fastjson cannot parse the body, the error is not caught here and reaches the
            // caller rather than reportInvalidItem.
            val root = JSON.parseObject(body)
            // takeIf turns 0 or a negative id into null. For example, shopId 0 ends in error() and
            // throws.
            val shopId = root.getLong("shopId")?.takeIf { it > 0L }
                ?: error("Missing valid inventory shopId")
            val items = ArrayList<GoodsInventoryChangedItem>()
            // A missing items array gives an empty list, not an error. The index is used only in
            // error messages.
            root.getJSONArray("items")?.forEachIndexed { index, raw ->
                try {
                    // An element that is not an object, such as a bare number, fails here and goes
                    // to reportInvalidItem.
                    val item = raw as? JSONObject ?: error("Invalid inventory item at index=$index")
                    // Only targetType is required. A missing targetId or specId becomes 0, and
                    // missing BigDecimal fields become null.
                    items += GoodsInventoryChangedItem(
                        targetType = item.getString("targetType")
                            ?: error("Missing inventory targetType at index=$index"),
                        targetId = item.getLongValue("targetId"),
                        setCount = item.getBigDecimal("setCount"),
                        specId = item.getLongValue("specId"),
                        isSpec = item.getBooleanValue("isSpec"),
                        deductCount = item.getBigDecimal("deductCount"),
                        remainToday = item.getBigDecimal("remainToday"),
                        inventoryMode = item.getString("inventoryMode"),
                        dailyLimit = item.getBigDecimal("dailyLimit"),
                        version = item.getInteger("version"),
                        warningEnabled = item.getBooleanValue("warningEnabled"),
                        warningPercent = item.getIntValue("warningPercent"),
                    )
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation still propagates instead of being reported as
                    // a bad item.
                    throw error
                } catch (error: Exception) {
                    // The failed item is skipped and the loop goes on to the next index.
                    reportInvalidItem(error)
                }
            }
            // An absent trigger becomes "" and an absent schemaVersion becomes 0.
            return GoodsInventoryChangedSyncPayload(
                shopId = shopId,
                trigger = root.getString("trigger").orEmpty(),
                schemaVersion = root.getIntValue("schemaVersion"),
                items = items,
            )
        }
    }
}
