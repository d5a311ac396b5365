/*
 * Runs one of two callbacks chosen by classId: delivering a business message to one target device,
 * or answering a peer after one manual store sync task finishes. For delivery, the request context
 * is checked before and after the send. Message types that need persistent delivery are first
 * checked against the manager's event ledger, and the send is skipped when no acknowledgement is
 * pending. For task results, the task's request id is looked up and the peer gets either a reply
 * or an initial master data transfer, depending on the task. The master data import is announced
 * whenever the result reports changes.
 */
package com.selvero.xyxpos.sync.message

import androidx.compose.runtime.`Recomposer$recompositionRunner$2`
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.ManualStoreItems
import com.selvero.xyxpos.sync.order.MasterDataTransferPurpose
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda6
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda68
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * classId 0 delivers a business message to one target device,
 * classId 1 handles the result of one manual store sync task.
 */
internal class BusinessMessageManagerLambda17 private constructor(
    private val classId: Int,
    private val context: DeviceControlRequestContext?,
    private val owner: Any?,
    private val subject: Any?,
    private val source: Any?,
    private val token: ShopDataScopeToken?,
    private val syncManager: MasterSlaveSyncManager,
    private val extra: Any?
) : Function1<Any?, Any> {

    /**
     * Delivery variant under classId 0: manager, message, database and payload fill the generic
     * owner, subject, source and extra slots, and sendMessage casts them back in that order.
     */
    constructor(
        context: DeviceControlRequestContext?,
        manager: BusinessMessageManager,
        message: BusinessMessage,
        database: CoreRoomDatabase?,
        token: ShopDataScopeToken?,
        syncManager: MasterSlaveSyncManager,
        payload: SyncPayload
    ) : this(0, context, manager, message, database, token, syncManager, payload)

    /**
     * Task result variant under classId 1: items, the OrderSyncTaskServiceLambda68 callback, peer
     * and fence token fill owner, subject, source and extra, and handleTaskResult reads them back
     * from those slots.
     */
    constructor(
        items: ManualStoreItems,
        lambda: OrderSyncTaskServiceLambda68,
        token: ShopDataScopeToken,
        syncManager: MasterSlaveSyncManager,
        peer: SyncPeer,
        context: DeviceControlRequestContext?,
        fenceToken: SyncLeaderFenceToken
    ) : this(1, context, items, lambda, peer, token, syncManager, fenceToken)

    /**
     * Casts the argument by classId: a target id string for 0, or a RealDataSyncTaskResult for any
     * other value, so an argument of the wrong type throws ClassCastException. Returns a Boolean
     * for 0 and Unit otherwise.
     */
    override fun invoke(p1: Any?): Any {
        return when (classId) {
            0 -> sendMessage(p1 as String)
            else -> handleTaskResult(p1 as RealDataSyncTaskResult)
        }
    }

    /**
     * Returns true when the ledger shows the message needs no send or the peer send reports
     * success, and false when the send reports failure or throws.
     */
    private fun sendMessage(target: String): Boolean {
        val manager = owner as BusinessMessageManager
        val message = subject as BusinessMessage
        val database = source as CoreRoomDatabase?
        val payload = extra as SyncPayload
        context?.requireCurrent()
        // Only message types that require persistent delivery consult the ledger; every other type
        // is sent each time this runs.
        if (message.type.requiresPersistentDelivery()) {
            val hasAcknowledgement = runCatching {
                // The lookup needs both database and token. checkNotNull throws for a null one,
                // and the handler below turns that into false.
                !manager.eventLedger.hasPendingMessageAcknowledgement(
                    checkNotNull(database),
                    checkNotNull(token),
                    message.messageId,
                    target
                )
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                // Any lookup failure other than cancellation counts as not yet handled, so the
                // code goes on to send the message.
                false
            }
            // The ledger reported no pending acknowledgement for this message id and target, so
            // nothing is sent and true is returned.
            if (hasAcknowledgement) {
                return true
            }
        }
        // The callback passed to sendToPeer re-checks the request context with classId 0, which
        // skips the check when context is null.
        val delivered = runCatching {
            syncManager.sendToPeer(
                target,
                payload,
                BusinessMessageManagerLambda19(context, 0)
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // A failure other than cancellation is logged with the message type and target, and
            // getOrDefault then turns it into false.
            CoreLogger.e(
                "BusinessMessageManager",
                "business message send failed type=${message.type}, target=$target",
                error
            )
        }.getOrDefault(false)
        // Re-checks the context after the send, before the outcome reaches the caller.
        context?.requireCurrent()
        return delivered
    }

    /**
     * Each branch below falls through to the change notification and the result log; only the
     * reply path depends on success and task.
     */
    private fun handleTaskResult(result: RealDataSyncTaskResult) {
        val items = owner as ManualStoreItems
        val lambda = subject as OrderSyncTaskServiceLambda68
        val peer = source as SyncPeer
        val fenceToken = extra as SyncLeaderFenceToken
        val shopToken = token
        val task = result.task
        // getValue throws NoSuchElementException when the task is not registered in items.tasks,
        // before any reply is sent.
        val requestId = items.tasks.getValue(task)
        // Runs the callback before any reply or transfer is started.
        lambda.invoke()
        val success = result.success
        if (!success) {
            // reply to the peer without a payload
            `Recomposer$recompositionRunner$2`.`invokeSuspend$reply$default`(
                lambda, peer, shopToken, context, requestId, null, null, 96
            )
        } else if (task == RealDataSyncTask.DINING_QUEUE_CONFIG) {
            // The config is read inside CoreAppUpdateBusinessWork.track, labelled with the shop
            // token and the identity hash of the database instance. Any failure other than
            // cancellation is logged and leaves snapshot null, including a result that is not a
            // JSONObject, so the peer still gets a reply, just without the configuration.
            val snapshot: JSONObject? = try {
                val database = CoreDatabaseManager.getDatabase()
                val readConfig = OrderSyncTaskServiceLambda6(database, false, shopToken, fenceToken, 11)
                val identityHashCode = System.identityHashCode(database)
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$shopToken database=$identityHashCode",
                    ADManagerUtilLambda10(database, shopToken, lambda, readConfig, 1)
                ) as JSONObject?
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e(
                    "ManualStoreConfigurationSync",
                    "排号配置回传读取失败 token=${shopToken} requestId=${requestId}",
                    e
                )
                null
            }
            // reply to the peer with the queue configuration snapshot
            `Recomposer$recompositionRunner$2`.`invokeSuspend$reply$default`(
                lambda, peer, shopToken, context, requestId, null, snapshot, 32
            )
        } else {
            // AD_SETTING is sent as ADVERTISEMENT_ONLY with no scope. Every other task that
            // reaches this branch goes as TABLE_SNAPSHOT, scoped through forTasks to that single
            // task.
            val isAdvertisementTask = task == RealDataSyncTask.AD_SETTING
            val mode = if (isAdvertisementTask) {
                MasterDataSyncMode.ADVERTISEMENT_ONLY
            } else {
                MasterDataSyncMode.TABLE_SNAPSHOT
            }
            val scope: MasterDataDistributionScope? = if (isAdvertisementTask) {
                null
            } else {
                MasterDataDistributionScopes.forTasks(listOf(task))
            }
            // When the initial master data transfer is not sent (false), the peer gets the same
            // payload-less reply as a failed task.
            if (!OrderSyncTaskService.sendInitialMasterDataIfNeeded(
                    syncManager,
                    peer,
                    true,
                    MasterDataTransferPurpose.MANUAL_REFRESH,
                    requestId,
                    shopToken,
                    mode,
                    scope
                )
            ) {
                `Recomposer$recompositionRunner$2`.`invokeSuspend$reply$default`(
                    lambda, peer, shopToken, context, requestId, null, null, 96
                )
            }
        }
        // Announced regardless of success, whenever the result reports changed data.
        if (result.changed) {
            OrderSyncBridge.notifyMasterDataImported()
        }
        CoreLogger.i(
            "ManualStoreConfigurationSync",
            "手动同步主机后台单项结果 task=${task} success=${success} requestId=${requestId} token=${shopToken}"
        )
    }
}
