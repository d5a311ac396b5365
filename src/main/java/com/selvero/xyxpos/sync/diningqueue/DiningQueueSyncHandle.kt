/*
 * Serves dining-queue requests from a peer device for the local leader and answers with a JSON
 * object. handleDiningQueueAction checks that the source is a peer of the same shop whose device
 * type fits the action. It then dispatches on the action to screen, board, view or command
 * handling. Around each step it runs validate, which re-checks the caller origin, the fence's shop
 * and lease and that the fence is still the local one, so replies are produced only while
 * leadership holds.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.businesstime.resolveShopBusinessDay
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun handleDiningQueueAction(
    fence: SyncLeaderFenceToken?,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    action: String,
    source: String,
    body: JSONObject,
    validateOrigin: () -> Unit
): JSONObject {
    // A missing fence fails with IllegalArgumentException before any peer lookup.
    val leaderFence = requireNotNull(fence)
    val master = { validate(validateOrigin, leaderFence, token, body, manager) }
    // The source must match exactly one business peer.
    val sourceProfile = manager.getBusinessPeers().singleOrNull { it.profile.sn == source }?.profile
    // Null covers both no matching peer and several peers sharing the serial, since singleOrNull
    // returns null for either.
    require(sourceProfile != null)
    require(sourceProfile.shopId == token.shopId)
    // Boards are served to ad displays only; every other action to POS or queue devices.
    if (action == "DINING_QUEUE_BOARD") {
        require(sourceProfile.deviceType == SyncDeviceType.AD_DISPLAY)
    } else {
        require(
            sourceProfile.deviceType == SyncDeviceType.POS ||
                sourceProfile.deviceType == SyncDeviceType.DINING_QUEUE
        )
    }
    // Runs before any read or write; the calls repeated after each branch stop work finished after
    // leadership was lost from being answered.
    master()
    // An unknown action from a POS or queue device passes the type check and then fails here with
    // IllegalStateException.
    when (action) {
        "DINING_QUEUE_SAVE_SCREENS" -> {
            // The screens field holds a JSON array string; each element is re-serialized and
            // parsed on its own.
            val data = JSON.parseArray(body.getString("screens"))
                .map { PickupJson.screen(JSON.toJSONString(it)) }
            DiningQueueSync.saveScreens(manager, token, data, master)
            master()
            return JSONObject()
        }
        "DINING_QUEUE_SCREENS" -> {
            val result = JSONObject().put("screens", JSON.toJSONString(
                DiningQueueSync.listScreens(manager, token)
            ))
            master()
            return result
        }
        "DINING_QUEUE_BOARD" -> {
            // The board is loaded on the IO dispatcher.
            val board: DiningQueueBoardView = withContext(Dispatchers.IO) {
                fetchDiningQueueBoard(token, source)
            }
            val result = JSONObject().put("board", JSON.toJSONString(board))
            master()
            return result
        }
        "DINING_QUEUE_READ" -> {
            val view = DiningQueueRepository.view(token)
            // POS devices get the stored view unchanged, without business day or receipt data.
            if (sourceProfile.deviceType != SyncDeviceType.DINING_QUEUE) {
                val result = DiningQueueSync.encode(view)
                master()
                return result
            }
            // Queue devices also get the business day; a failed lookup only leaves it empty.
            val businessDay: String? = try {
                // Shop info supplies the time zone only when its id equals the token's shop;
                // otherwise null is passed.
                resolveShopBusinessDay(
                    ShopBusinessTimeRepository.loadCurrentRecord(token),
                    token.shopId,
                    withContext(Dispatchers.IO) { ShopInfoManager.loadShopInfo() }?.takeIf { it.id == token.shopId }?.timeZone,
                    System.currentTimeMillis(),
                )
            } catch (e: CancellationException) {
                // Rethrown so the catch-all below does not swallow coroutine cancellation as a
                // null business day.
                throw e
            } catch (e: Throwable) {
                CoreLogger.e(
                    "DiningQueueSync",
                    "读取排队机营业日失败 token=$token source=${source} fence=$leaderFence",
                    e
                )
                null
            }
            val receipt = DiningQueueReceiptShopInfo.load(token)
            val result = DiningQueueSync.encode(
                DiningQueueView(
                    view.config,
                    view.snapshot,
                    view.desks,
                    businessDay,
                    receipt
                )
            )
            master()
            return result
        }
        "DINING_QUEUE_EXECUTE" -> {
            val command: DiningQueueCommand = com.selvero.xyxpos.core.diningqueue.decode(body)
            // The repository write gets its own validate lambda, and the command runs inside its
            // block.
            val result: DiningQueueCommandResult = DiningQueueRepository.write(token, { validate(validateOrigin, leaderFence, token, body, manager) }, {
                DiningQueueOperations.execute(this, token, source, command)
            })
            // Only present values are written: callWaitingForDesk only when true, and
            // recallWaitCount only above zero, so a count of 0 leaves the key out.
            val result2 = JSONObject()
            result.ticket?.let { result2.put("ticket", JSON.toJSONString(it)) }
            result.estimatedMinutes?.let { result2.put("estimatedMinutes", it) }
            if (result.callWaitingForDesk) result2.put("callWaitingForDesk", true)
            result.announcementText?.let { result2.put("announcementText", it) }
            if (result.recallWaitCount > 0) result2.put("recallWaitCount", result.recallWaitCount)
            master()
            return result2
        }
        else -> error("UNKNOWN_DINING_QUEUE_ACTION")
    }
}

/**
 * Fails by throwing, either from validateOrigin or with IllegalStateException from check when the
 * fence is for another shop, the body's leaseId differs or the manager's current fence no longer
 * equals this one.
 */
internal fun validate(
    validateOrigin: () -> Unit,
    fence: SyncLeaderFenceToken,
    token: ShopDataScopeToken,
    body: JSONObject,
    manager: MasterSlaveSyncManager
) {
    validateOrigin()
    check(
        fence.shopId == token.shopId &&
            body.getString("leaseId") == fence.leaseId &&
            manager.currentLocalLeaderFenceToken() == fence
    )
}
