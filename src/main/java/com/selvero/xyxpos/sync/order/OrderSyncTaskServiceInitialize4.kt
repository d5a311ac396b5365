/*
 * Provides four suspend entry points that pass shop-scoped work to other runnable objects. Two of
 * them move a token with a command or a list onto Dispatchers.IO through withContext. One hands a
 * logger builder's tag to a block. One applies an incoming message's master-data version. No state
 * is kept between calls, so they can run in any order.
 */
@file:Suppress("UNCHECKED_CAST")

package com.selvero.xyxpos.sync.order

import kotlin.coroutines.Continuation

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.sync.pickup.ticket
import org.json.JSONObject
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.sync.diningqueue.requestDiningQueue
import com.selvero.xyxpos.sync.message.BusinessMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OrderSyncTaskServiceInitialize4<A, B, R>(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend (A, B) -> R {

    /**
     * Chooses the entry point by id, in the order below: 0 dining-queue command, 1 builder tag,
     * 2 incoming master data, any other id list update.
     */
    override suspend fun invoke(first: A, second: B): R = when (id) {
        0 -> runDiningQueueCommand(first as ShopDataScopeToken, second as DiningQueueCommand)
        1 -> runWithBuilderTag(first as Logger.Builder, second as suspend (Any?) -> Any?)
        2 -> applyIncomingMasterData(first as BusinessMessage, second as suspend () -> Unit)
        else -> runListUpdate(first as ShopDataScopeToken, second as List<*>)
    } as R

    /**
     * withContext returns the block's value unchanged, and the caller resumes on its own
     * dispatcher once the IO work ends.
     */
    suspend fun runDiningQueueCommand(token: ShopDataScopeToken, command: DiningQueueCommand): Any? =
        withContext(Dispatchers.IO) {
            // The master answers DINING_QUEUE_EXECUTE with only the fields that carry something.
            val reply = OrderSyncTaskService.requestDiningQueue(token, "DINING_QUEUE_EXECUTE", command.encode())
            DiningQueueCommandResult(
                ticket = reply.optString("ticket").takeIf { it.isNotEmpty() }
                    ?.let { JSON.parseObject(it).ticket() },
                estimatedMinutes = if (reply.has("estimatedMinutes")) reply.getInt("estimatedMinutes") else null,
                callWaitingForDesk = reply.optBoolean("callWaitingForDesk"),
                announcementText = reply.optString("announcementText").takeIf { it.isNotEmpty() },
                recallWaitCount = reply.optInt("recallWaitCount"),
            )
        }

    /**
     * If the tag is null or of another type, the cast throws before the block runs.
     */
    suspend fun runWithBuilderTag(builder: Logger.Builder, block: suspend (Any?) -> Any?) {
        // The builder's tag carries the drag scope handed to the block.
        val dragScope: Any? = builder.tag
        block(dragScope)
    }

    suspend fun applyIncomingMasterData(message: BusinessMessage, handler: suspend () -> Unit) {
        // Both database and token must be present: requireNotNull throws IllegalArgumentException
        // before the version store is reached, while the sync manager is passed as found.
        val database = requireNotNull(message.receivedDatabase)
        val token = requireNotNull(message.receivedShopScopeToken)
        val syncManager = message.receivedSyncManager
        // The lambda captures the sync manager and the token, and is given to the store together
        // with the message's version and the caller's handler.
        MasterDataVersionStore.withIncomingVersion(
            database,
            token,
            message.masterDataVersion,
            OrderSyncTaskServiceLambda60(syncManager, token, 2),
            handler
        )
    }

    suspend fun runListUpdate(token: ShopDataScopeToken, list: List<*>) {
        // The block's result is discarded, and this returns only after the IO work finishes.
        withContext(Dispatchers.IO) {
            OrderSyncTaskService.requestDiningQueue(
                token,
                "DINING_QUEUE_SAVE_SCREENS",
                JSONObject().put("screens", JSON.toJSONString(list)),
            )
        }
    }
}
