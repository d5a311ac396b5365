package com.selvero.xyxpos.sync.diningqueue

import androidx.compose.runtime.RecompositionRunnerCoroutine
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject

/**
 * Sends a dining-queue request (one of DiningQueueSync.actions) to the master serving the shop of
 * [token] and answers the master's reply body. The request carries the master's lease (added by
 * diningQueueRequest); it fails with MASTER_UNAVAILABLE without a sync manager or a serving master
 * of that shop, and stops when the shop scope, the manager or the serving master changes meanwhile.
 */
internal suspend fun OrderSyncTaskService.requestDiningQueue(
    token: ShopDataScopeToken,
    action: String,
    body: JSONObject,
): JSONObject {
    val manager = syncManager ?: throw IllegalStateException("MASTER_UNAVAILABLE")
    val fence = manager.currentDisplaySourceFenceToken()
        ?.takeIf { it.shopId == token.shopId }
        ?: throw IllegalStateException("MASTER_UNAVAILABLE")
    return RecompositionRunnerCoroutine().diningQueueRequest(action, manager, fence, body) {
        ShopDataScope.requireUnchanged(token)
        check(syncManager === manager && manager.currentDisplaySourceFenceToken() == fence) { "MASTER_UNAVAILABLE" }
    } as JSONObject
}

/** The customer screens the master lists for the queue (DINING_QUEUE_SCREENS). */
internal suspend fun loadDiningQueueScreens(token: ShopDataScopeToken): List<PickupScreenConfig> {
    val data = OrderSyncTaskService.requestDiningQueue(
        token = token,
        action = "DINING_QUEUE_SCREENS",
        body = JSONObject()
    )
    return JSON.parseArray(data.getString("screens")).map { PickupJson.screen(JSON.toJSONString(it)) }
}
