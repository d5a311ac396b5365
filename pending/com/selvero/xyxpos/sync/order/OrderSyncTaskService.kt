package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatTracker
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiver
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.sync.model.SyncMessage
import org.json.JSONObject
import com.selvero.xyxpos.ad.data.syncConfirmedPeer
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.launch
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import okhttp3.internal.cache.CacheStrategy
import retrofit2.SyncLocalConfigPrefs

object OrderSyncTaskService {

    /** The application context the sync service runs under; set when it starts. */
    @Volatile
    var applicationContext: Context? = null

    /** The manager of the current shop binding, or null before start and after release. */
    @Volatile
    var syncManager: MasterSlaveSyncManager? = null

    /** Shop and binding generation the current syncManager was built for. */
    @Volatile
    var syncManagerShopId: Long? = null

    @Volatile
    var syncManagerBindingGeneration: Long? = null

    internal lateinit var businessMessageManager: BusinessMessageManager

    /** The local device configuration in use (null until loaded). */
    @Volatile
    var localConfig: SyncLocalDeviceConfig? = null

    /** Long-running sync work; a failing job does not cancel the others. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Reassembles chunked data tasks that peers send. */
    val taskReceiver = SyncDataTaskReceiver()

    val deviceHeartbeatTracker = DeviceHeartbeatTracker()

    /** Guards currentMasterCommunicationSn and currentMasterCommunicationConnected. */
    val masterCommunicationLock = Any()

    @Volatile
    var currentMasterCommunicationSn: String? = null

    @Volatile
    var currentMasterCommunicationConnected: Boolean = false

    val processStartedAtMillis: Long = System.currentTimeMillis()

    @Volatile
    var businessOutboxReplayJob: Job? = null

    @Volatile
    var businessRecoverySweepJob: Job? = null

    @Volatile
    var peerPresenceRefreshJob: Job? = null

    /** Guards the published manager binding and peerBackendDeviceIdentityBySn. */
    val peerBackendIdentityLock = Any()

    /** The backend identity each peer reported, by its sn; read and written under peerBackendIdentityLock. */
    val peerBackendDeviceIdentityBySn = HashMap<String, PeerBackendDeviceIdentity>()

    /**
     * Answers the pos_control_v1 requests that peers send (source sn, action, body); installed at
     * application start.
     */
    @Volatile
    internal var deviceControlRequestHandler: (suspend (String, String, JSONObject, DeviceControlRequestContext) -> Any)? = null

    /**
     * The receiver session a data task belongs to: the shop binding it arrived under and its
     * sender, so tasks of another shop generation or another device never share chunks.
     */
    internal fun incomingTaskSessionScope(message: SyncMessage, token: ShopDataScopeToken): String =
        "${token.shopId}:${token.generation}:${message.fromSn}"

    /**
     * The manager and shop binding a request runs under are still the current ones: the same
     * manager instance, built for the same shop and binding generation, and the shop unchanged.
     */
    internal fun requireMembershipRuntime(manager: MasterSlaveSyncManager, token: ShopDataScopeToken) {
        check(
            syncManager === manager &&
                syncManagerShopId == token.shopId &&
                syncManagerBindingGeneration == token.generation
        ) { "SYNC_RUNTIME_REPLACED manager=$manager token=$token" }
        ShopDataScope.requireUnchanged(token)
    }

    /** A control request context bound to manager and token; each read re-checks both. */
    internal fun requireControlRequestContext(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
    ): DeviceControlRequestContext {
        requireMembershipRuntime(manager, token)
        return DeviceControlRequestContext(manager, token, { requireMembershipRuntime(manager, token) })
    }

    /** The context of manager under the current shop binding, or null when it is not current. */
    internal fun controlRequestContext(manager: MasterSlaveSyncManager): DeviceControlRequestContext? {
        val token = ShopDataScope.captureTokenOrNull() ?: return null
        return runCatching { requireControlRequestContext(manager, token) }.getOrNull()
    }

    /**
     * Synchronizes business data with the peer sn once its communication is confirmed, detached on
     * [scope]; resumeRecoveries also resumes the failed recovery steps. Failures are logged.
     */
    internal fun scheduleConfirmedPeerSynchronization(
        context: DeviceControlRequestContext,
        sn: String,
        resumeRecoveries: Boolean,
    ) {
        scope.launch {
            try {
                syncConfirmedPeer(context, resumeRecoveries, context.manager, sn)
            } catch (exception: Exception) {
                if (exception is kotlinx.coroutines.CancellationException) throw exception
                CoreLogger.e("OrderSyncTaskService", "设备同步失败 peer=$sn token=${context.token}", exception)
            }
        }
    }

    /**
     * Sends this shop's confirmed sync credentials to the peer sn as a SHOP_SYNC_CREDENTIALS
     * business message addressed to it alone; null when no credentials are confirmed yet.
     */
    internal fun sendShopSyncCredentialsToPeer(
        context: DeviceControlRequestContext,
        sn: String,
    ): BusinessMessageDispatchResult? {
        context.requireCurrent()
        val credentials = ShopSyncCredentialsStore.current(context.token, context::requireCurrent) ?: return null
        val body = JSONObject()
            .put("shopId", credentials.shopId)
            .put("keyId", credentials.keyId)
            .put("keyHex", credentials.keyHex)
            .toString()
        val message = businessMessageManager.buildMessage(
            type = BusinessMessageType.SHOP_SYNC_CREDENTIALS,
            body = body,
            targetSns = setOf(sn),
            expectedShopId = context.token.shopId,
        )
        context.requireCurrent()
        return businessMessageManager.dispatch(message, context.token, context)
    }

    /**
     * Registers the order-sync handlers, one per business message type, on manager; the
     * application registers the held-order deletion handler itself.
     */
    internal fun registerOrderSyncMessageHandlers(manager: BusinessMessageManager) {
        listOf(
            BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT to OrderSyncMessageHandler.INSTANCE,
            BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST to OrderSyncMessageHandler.DEVICE_TYPE_CHANGE_REQUEST,
            BusinessMessageType.KDS_STATE_CHANGED to OrderSyncMessageHandler.KDS_STATE,
            BusinessMessageType.KDS_ORDER_EVENT to OrderSyncMessageHandler.KDS_ORDER_EVENT,
            BusinessMessageType.MASTER_DATA_SYNC_REQUEST to OrderSyncMessageHandler.MASTER_DATA_SYNC_REQUEST,
            BusinessMessageType.MANUAL_STORE_SYNC_RESULT to OrderSyncMessageHandler.MANUAL_STORE_RESULT,
            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED to OrderSyncMessageHandler.ORDER_AUDIT_STATUS_CHANGED,
            BusinessMessageType.DATABASE_BOOTSTRAP to OrderSyncMessageHandler.DATABASE_CONTROL,
            BusinessMessageType.SHOP_SYNC_CREDENTIALS to OrderSyncMessageHandler.SHOP_SYNC_CREDENTIALS,
            BusinessMessageType.ORDER_PAYMENT_RESULT to OrderSyncMessageHandler.PAYMENT_RESULT,
            BusinessMessageType.INVENTORY_CHANGED to OrderSyncMessageHandler.INVENTORY_CHANGED,
            BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST to OrderSyncMessageHandler.TABLE_CLEAR_SETTINGS_REQUEST,
            BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST to OrderSyncMessageHandler.MEMBER_HANDOVER_SETTINGS_REQUEST,
            BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT to OrderSyncMessageHandler.MEMBER_HANDOVER_SETTINGS_RESPONSE,
            BusinessMessageType.INVENTORY_CONFIGURE_REQUEST to OrderSyncMessageHandler.INVENTORY_CONFIGURATION_REQUEST,
            BusinessMessageType.INVENTORY_CONFIGURE_RESULT to OrderSyncMessageHandler.INVENTORY_CONFIGURATION_RESPONSE,
            BusinessMessageType.GOODS_CHANGED to OrderSyncMessageHandler.GOODS_CHANGED,
            BusinessMessageType.MEMBER_RECHARGE_CHANGED to OrderSyncMessageHandler.MEMBER_RECHARGE_CHANGED,
            BusinessMessageType.MEMBER_PROFILE_CHANGED to OrderSyncMessageHandler.MEMBER_DATA_CHANGED,
            BusinessMessageType.DEVICE_HEARTBEAT to OrderSyncMessageHandler.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK to OrderSyncMessageHandler.DEVICE_HEARTBEAT_ACK,
        ).forEach { (type, handler) -> manager.registerHandler(type, handler) }
    }

    /** A context on the current manager for token, or for the current binding when token is null. */
    internal fun captureDeviceControlRequest(token: ShopDataScopeToken?): DeviceControlRequestContext {
        val manager = syncManager ?: throw IllegalStateException("MASTER_UNAVAILABLE")
        return requireControlRequestContext(manager, token ?: ShopDataScope.captureToken())
    }

    data class OrderOutboxDeliveryState(
        val targetSns: Set<String>,
        val acknowledgedSns: Set<String>,
        val rejectedSns: Set<String>
    )

    data class CompletedMasterDataTransfer(
        val intent: MasterDataTransferIntent,
        val queuedLatest: MasterDataTransferIntent?
    )

    data class ManualStoreReceiptKey(
        val runtimeId: String,
        val shop: ShopDataScopeToken,
        val masterSn: String,
        val requestId: String
    )

    data class ManualStoreReceipt(
        val task: RealDataSyncTask?,
        val complete: CompletableDeferred<Unit>,
        val validateOrigin: (String) -> Unit
    )

    class MasterDataTransferReservation(
        val shouldStart: Boolean
    ) {
        /**
         * Equality depends only on shouldStart, so any two reservations with the same flag are
         * equal. Keep this in step with hashCode below.
         */
        override fun equals(other: Any?): Boolean = this === other || (other is MasterDataTransferReservation && shouldStart == other.shouldStart)

        // A reservation is always accepted, so "accepted" is folded in as a constant true.
        override fun hashCode(): Int = true.hashCode() * 31 + shouldStart.hashCode()
        /**
         * This always reports accepted=true, which matches the constant folded into hashCode.
         */
        override fun toString(): String = "MasterDataTransferReservation(accepted=true, shouldStart=$shouldStart)"
    }

    /**
     * If only completed and retryable are set, message is empty and awaitingRecipient is false.
     */
    data class OrderSyncAttemptResult(
        val completed: Boolean,
        val retryable: Boolean,
        val message: String = "",
        val awaitingRecipient: Boolean = false
    )

    /**
     * Every field takes part in data-class equality. The same orderId under a different database,
     * runtime, role or shop gives a separate key.
     */
    data class OrderSnapshotCoalesceKey(
        val database: CoreRoomDatabase,
        val runtimeInstanceId: String,
        val roleKey: String?,
        val shopToken: ShopDataScopeToken,
        val orderId: Long
    )

    data class FrozenOrderSyncIntent(
        val orderId: Long,
        val envelope: OrderSyncEnvelope,
        val payloadJson: String?
    )

    data class OrderTaskFailure(
        val retryable: Boolean,
        val errorCode: String,
        val message: String
    )

    data class IncomingSyncTaskKey(
        val shopToken: ShopDataScopeToken,
        val shopId: Long,
        val sourceSn: String,
        val taskId: String
    )

    data class PeerBackendDeviceIdentity(
        val backendDeviceId: Long,
        val deviceSn: String,
        val remainingMemory: Long,
        val manager: MasterSlaveSyncManager,
        val shopToken: ShopDataScopeToken
    )


    data class PreparedOrderSyncPlan(
        val orderId: Long,
        val plan: CacheStrategy,
        val coordinator: SyncLeaderFenceToken,
        val outboxEventId: String?,
        val outboxPayloadJson: String?,
    )

    internal data class PreparedOrderMutationPlan(
        val frozenEnvelope: OrderMutationEnvelope,
        val signedEnvelope: OrderMutationEnvelope,
        val plan: CacheStrategy,
    )

    private suspend fun confirmFirstMasterSwitch(
        context: DeviceControlRequestContext,
        fence: SyncLeaderFenceToken,
    ) {
        val callerContext = coroutineContext
        val requested = SyncMasterState(fence.shopId, fence.leaderSn, fence.epoch)
        val preferencesContext = checkNotNull(applicationContext).applicationContext
        val sharedPreferences = preferencesContext.applicationContext
            .getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
        /**
         * Fails when another proposal has replaced the stored master or its epoch, and nothing is
         * removed in that case.
         */
        check(
            sharedPreferences.getString(SyncLocalConfigPrefs.masterSnKey(fence.shopId), null) == fence.leaderSn &&
                sharedPreferences.getLong(SyncLocalConfigPrefs.masterSinceKey(fence.shopId), 0L) == fence.epoch
        ) {
            "MASTER_PROPOSAL_SUPERSEDED state=$requested"
        }
        // Dropping the pending marker confirms the stored master; it is only committed
        // while this request still holds the same fence.
        val editor = sharedPreferences.edit().remove(SyncLocalConfigPrefs.pendingKey(fence.shopId))
        /**
         * Cancellation, a lost request and a moved fence are all checked after the edit is built
         * and before commit, so none of them clears the pending marker.
         */
        callerContext.ensureActive()
        context.requireCurrent()
        check(context.readMasterFence() == fence)
        check(editor.commit()) {
            "MASTER_CONFIRMATION_PERSIST_FAILED fence=$fence"
        }
    }

    private suspend fun abandonFirstMasterSwitch(
        context: DeviceControlRequestContext,
        fence: SyncLeaderFenceToken,
    ) {
        context.requireCurrent()
        val prefs = SyncLocalConfigPrefs(checkNotNull(applicationContext))
        val requested = SyncMasterState(fence.shopId, fence.leaderSn, fence.epoch)
        // Does nothing when the pending proposal belongs to a different fence, so a newer proposal
        // is never abandoned here.
        if (prefs.pendingMatches(fence.shopId, fence.epoch, fence.leaderSn)) {
            try {
                context.manager.abandonUnconfirmedMaster(
                    fence = fence,
                    validateBeforeApply = context::requireCurrent,
                )
            } finally {
                // Runs even when the manager call throws; a false result fails the check.
                check(prefs.abandonFirstMasterProposal(requested) { context.requireCurrent() })
            }
        }
    }
}
