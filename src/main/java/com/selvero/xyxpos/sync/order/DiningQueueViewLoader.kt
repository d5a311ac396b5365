/*
 * Two suspend loaders fetch dining queue data for one shop and turn the response into view models.
 * Each sends an empty request body with its own action name through
 * OrderSyncTaskService.requestDiningQueue. Top-level response fields are read with org.json.
 * Nested payloads that arrive as JSON text ("snapshot", "desks", "board") are parsed again with
 * fastjson. The functions share no state and can be called in any order.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject as FastJsonObject
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueSnapshot
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.diningqueue.requestDiningQueue
import org.json.JSONObject

/**
 * Builds the full queue view from the DINING_QUEUE_READ response, combining the snapshot, an
 * optional config, the desk list, the business date and receipt shop info.
 */
internal suspend fun loadDiningQueueView(token: ShopDataScopeToken): DiningQueueView {
    val body = JSONObject()
    val data = OrderSyncTaskService.requestDiningQueue(
        token = token,
        action = "DINING_QUEUE_READ",
        body = body
    )
    val shopId = token.shopId
    val snapshotObject = JSON.parseObject(data.getString("snapshot"))
    // optString yields "" for a missing key, and takeIf turns that into null, so the decode call
    // below is skipped and config stays null.
    val configCode = data.optString("config").takeIf { it.isNotEmpty() }
    val config = configCode?.let { DiningQueueConfigManager.decode(shopId, it) }
    // getBooleanValue reads a missing flag as false, while getBoolean leaves screenEnabled null.
    // recallWaitCounts values go through toString().toInt(), so 3 becomes "3" and then 3. A
    // non-numeric value throws NumberFormatException, and a missing object gives an empty map.
    val view = DiningQueueSnapshot(
        accepting = snapshotObject.getBooleanValue("accepting"),
        waiting = DiningQueueSync.decodeViewTickets(shopId, "waiting", snapshotObject),
        history = DiningQueueSync.decodeViewTickets(shopId, "history", snapshotObject),
        nextIssueStartsFromZero = snapshotObject.getBooleanValue("nextIssueStartsFromZero"),
        screenEnabled = snapshotObject.getBoolean("screenEnabled"),
        recallWaitCounts = snapshotObject.getJSONObject("recallWaitCounts")
            ?.mapValues { it.value.toString().toInt() }.orEmpty()
    )
    // Every element is cast to a fastjson object. The id is read with getLongValue and becomes 0
    // when absent. The other desk fields use the boxed getters and stay null when absent.
    val desks = JSON.parseArray(data.getString("desks")).map { item ->
        val value = item as FastJsonObject
        DiningQueueDesk(
            id = value.getLongValue("id"),
            name = value.getString("name"),
            areaId = value.getLong("areaId"),
            areaName = value.getString("areaName"),
            capacity = value.getInteger("capacity"),
            deskModelId = value.getLong("deskModelId")
        )
    }
    // A blank date becomes null, so "  " and a missing key both give null.
    val businessDate = data.optString("businessDate").takeIf { it.isNotBlank() }
    // Receipt shop info is only used when it belongs to the requesting shop.
    val shopInfo = data.optJSONObject("receiptShopInfo")
        ?.takeIf { shopId > 0L && it.optLong("shopId") == shopId }
        ?.let { value ->
            DiningQueueReceiptShopInfo(
                shopId = shopId,
                name = DiningQueueSync.decodeReceiptShopInfoText(value, "name").orEmpty(),
                address = DiningQueueSync.decodeReceiptShopInfoText(value, "address"),
                phone = DiningQueueSync.decodeReceiptShopInfoText(value, "phone"),
                closingTime = DiningQueueSync.decodeReceiptShopInfoText(value, "closingTime"),
                timeZone = DiningQueueSync.decodeReceiptShopInfoText(value, "timeZone")
            )
        }
    return DiningQueueView(
        config = config,
        snapshot = view,
        desks = desks,
        businessDate = businessDate,
        receiptShopInfo = shopInfo
    )
}
/**
 * Builds the board view from the DINING_QUEUE_BOARD response. Waiting parties are grouped by
 * people range, called parties form a flat list, and both go through decodeBoardParty.
 */
internal suspend fun loadDiningQueueBoardView(token: ShopDataScopeToken): DiningQueueBoardView {
    val body = JSONObject()
    val data = OrderSyncTaskService.requestDiningQueue(
        token = token,
        action = "DINING_QUEUE_BOARD",
        body = body
    )
    val boardObject = JSON.parseObject(data.getString("board"))
    return DiningQueueBoardView(
        groups = boardObject.getJSONArray("groups").map { item ->
            val value = item as FastJsonObject
            // Each group's numbers must all be party objects, or the cast throws.
            DiningQueueBoardGroup(
                name = value.getString("name"),
                minPeople = value.getInteger("minPeople"),
                maxPeople = value.getInteger("maxPeople"),
                numbers = value.getJSONArray("numbers").map(::decodeBoardParty)
            )
        },
        called = boardObject.getJSONArray("called").map(::decodeBoardParty),
        config = PickupJson.screen(boardObject.getString("config")),
        call = boardObject.getJSONObject("call")?.let { value ->
            val number = value.getString("number")
            // When announcementText is absent, the call number is used instead, so number "A12"
            // with no text announces "A12". The whole call is null when the board has no "call"
            // object.
            DiningQueueBoardCall(
                id = value.getString("id"),
                number = number,
                announcementText = value.getString("announcementText") ?: number
            )
        }
    )
}

/** One party of the board (a waiting number or a called one); missing "guests" reads as 0. */
private fun decodeBoardParty(item: Any?): DiningQueueBoardParty {
    // The cast throws ClassCastException if an array element is not a JSON object.
    val value = item as FastJsonObject
    return DiningQueueBoardParty(
        number = value.getString("number"),
        group = value.getString("group"),
        guests = value.getIntValue("guests"),
        desk = value.getString("desk")
    )
}
