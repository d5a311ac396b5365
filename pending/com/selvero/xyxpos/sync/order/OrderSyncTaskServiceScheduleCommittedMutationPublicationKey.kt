/*
 * Contains three suspend routines for order sync and the screens that use it. The first replays
 * the notices of a committed order mutation stored in a key-value row. It then deletes that row in
 * a transaction and drops its recovery entry. The second writes a KDS picker choice to the store
 * that matches the picker kind, then clears the picker state. The third checks an incoming order
 * or master-data task against the shop scope, the sender and the leader fence, commits its
 * snapshot, and returns a deferred action for the caller to run after that commit.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.goods.key
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.node.NodeChain
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.setting.component.KdsPickupPicker
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.task.SyncTaskReceiveUnavailableException

/**
 * Publishes the notices of a committed order mutation stored in [row], then deletes the row
 * and drops the pending recovery registered under [recoveryKey].
 */
internal suspend fun scheduleCommittedMutationPublication(
    row: CoreKeyValueEntity,
    token: ShopDataScopeToken,
    taskKey: String,
    database: CoreRoomDatabase,
    validate: () -> Unit,
    source: NodeChain,
    recoveryKey: Pair<Long, String>,
    recovery: RoleDataConvergenceRecovery,
    dao: CoreKeyValueDao,
) {
    val payload = row.value
    // requireNotNull turns a payload that parses to null into an IllegalArgumentException before
    // anything is published.
    val json = requireNotNull(JSON.parseObject(payload))
    // Older rows hold the bare envelope instead of a wrapper object.
    val envelopeJson = json.getString("envelope") ?: payload
    val kitchenBaseline = json.getString("kitchenBaseline")
    // getBooleanValue yields false when the key is absent, so a bare-envelope row reads as a
    // successful kitchen capture with a null baseline.
    val kitchenCaptureFailed = json.getBooleanValue("kitchenCaptureFailed")
    val envelope = OrderMutationCodec.decode(envelopeJson)
    // Rejects the row unless the envelope belongs to the token's shop and the stored task key
    // equals the key rebuilt from shop, order id, source serial and command id.
    require(
        envelope.shopId == token.shopId &&
            taskKey == key(
                token.shopId,
                envelope.request.orderId,
                envelope.sourceSn,
                envelope.commandId,
            ),
    )
    // The receipt is matched by fingerprint and request type as well as ids. When it is missing
    // the call throws before publishing, and the row is not deleted.
    val settlement = HandlerCompat.load(
        database,
        token,
        token.shopId,
        envelope.request.orderId,
        envelope.sourceSn,
        envelope.commandId,
        envelope.requestFingerprint,
        envelope.request.type,
    ) ?: throw IllegalArgumentException(
        "附属通知缺少同事务正式收据 key=$taskKey",
    )
    // The scope is checked before publishing and again after it. If the second check throws, the
    // row survives and its notices may be published again on a later run.
    validate()
    OrderSyncTaskService.publishCommittedOrderMutationNotices(
        context = source,
        envelope = envelope,
        result = settlement,
        kitchenBaseline = kitchenBaseline,
        kitchenCaptureFailed = kitchenCaptureFailed,
    )
    validate()
    val deleteRow = { dao.delete(row) }
    // The owner string names the shop token and the database instance by identity hash, so tracked
    // work can be traced to this scope.
    CoreAppUpdateBusinessWork.track(
        owner = "shop-transaction token=$token database=${System.identityHashCode(database)}",
        operation = {
            database.runInTransaction {
                // Scope and validation are checked again inside the transaction, so the row is
                // deleted only if nothing changed during publication.
                ShopDataScope.requireUnchanged(token)
                validate()
                deleteRow()
            }
        },
    )
    // The two-argument remove drops the entry only while it still maps to this same recovery
    // object, so a newer recovery under the same key is kept.
    OrderSyncTaskService.mutationPublicationRecoveries.remove(recoveryKey, recovery)
}

/**
 * Saves the KDS binding chosen in [picker] and closes the picker.
 */
internal suspend fun saveKdsPickupSelection(
    picker: KdsPickupPicker,
    selected: Set<String>,
    screens: ArrayList<PickupScreenConfig>,
    context: Context,
    kdsPreferences: PickupKdsPreferences?,
    voiceState: MutableState<PickupScreenConfig?>,
    kdsState: MutableState<PickupKdsPreferences?>,
    pickerState: MutableState<KdsPickupPicker?>,
) {
    // Each picker kind persists to a different place. Three of them use only one serial, and
    // single() throws unless exactly one was selected.
    when (picker) {
        KdsPickupPicker.AUTO_CALL -> {
            val saveAutoCallRule = requireNotNull(PickupRuntime.saveAutoCallRule)
            saveAutoCallRule(selected.single())
        }
        KdsPickupPicker.SCREENS -> {
            val saveScreens = requireNotNull(PickupRuntime.saveScreens)
            // Every screen is rebound to the same chosen serial, and the whole list is saved in
            // one call.
            val updated = screens.map { it.copy(kdsSn = selected.single()) }
            saveScreens(updated)
        }
        KdsPickupPicker.VOICE -> {
            val current = requireNotNull(voiceState.value)
            val config = current.copy(kdsSn = selected.single())
            PickupLocalSettings.saveVoice(context, config)
            // The state is updated only after the local save returns, so a failed save leaves the
            // UI showing the old config.
            voiceState.value = config
        }
        KdsPickupPicker.KDS -> {
            val current = requireNotNull(kdsPreferences)
            // Unlike the other kinds, the KDS binding stores the whole selected set, which may
            // hold several serials or none.
            val preferences = current.copy(boundKdsSns = selected)
            PickupLocalSettings.saveKds(context, preferences)
            kdsState.value = preferences
        }
    }
    // The picker closes only when the branch above completed. An exception leaves it open.
    pickerState.value = null
}

/** No leader at all: blank serial, epoch 0 and blank lease, the envelope form of a masterless task. */
private fun isLeaderFenceCompletelyMissing(envelope: OrderSyncEnvelope): Boolean =
    envelope.leaderSn.isBlank() && envelope.leaderEpoch == 0L && envelope.leaderLeaseId.isBlank()

/**
 * Validates a received sync task and commits its snapshot; returns the work to run once the
 * commit has taken effect.
 */
internal suspend fun commitReceivedSyncTask(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    payload: String,
    taskType: String,
    message: SyncMessage,
    receiptKey: String,
    receiptSequence: Long?,
    masterDataEnvelope: MasterDataSyncEnvelope?,
    orderSyncEnvelope: OrderSyncEnvelope?,
): suspend () -> Unit {
    // The shop scope must still match the token before either branch does any work.
    ShopDataScope.requireUnchanged(token)
    val repository = LocalTableOrderRepository({ database })
    val postCommit: suspend () -> Unit
    if (taskType == "order_sync") {
        // A caller-supplied envelope is reused. Otherwise the raw payload is decoded here.
        val envelope = orderSyncEnvelope ?: OrderSyncCodec.decode(payload)
        require(envelope.taskType == taskType) {
            "Order sync content type mismatch: meta=$taskType, payload=${envelope.taskType}"
        }
        require(message.shopId == token.shopId) {
            "Order task shop mismatch: message=${message.shopId}, local=${token.shopId}"
        }
        require(envelope.sourceSn == message.fromSn) {
            "Order task source mismatch: envelope=${envelope.sourceSn}, transport=${message.fromSn}"
        }
        // Snapshots below the minimum request version are refused. The message says the snapshot
        // predates the current full-data cleanup boundary.
        require(envelope.masterDataVersion >= MasterDataVersionStore.minimumRequestVersion(database, token)) {
            "订单快照早于当前完整数据清理边界"
        }
        val deptId = envelope.order.deptId
        // The order's department must be present, equal the transport shop id and fall inside the
        // active scope.
        require(deptId != null && deptId == message.shopId && ShopDataScope.contains(deptId)) {
            "Order task payload shop mismatch: message=${message.shopId}, " +
                "local=${ShopDataScope.currentShopIdOrNull()}, payload=$deptId"
        }
        val bundle = OrderSyncCodec.toBundle(envelope)
        val orderId = (bundle.order.id ?: throw IllegalArgumentException("Remote order id is missing")).toLong()
        val syncManager = OrderSyncTaskService.syncManager
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        // A fence is built only when every part is set. For example, epoch 3 with a serial and a
        // lease gives a token, while epoch 0 with a serial gives null.
        val leaderFence = if (token.shopId > 0L &&
            envelope.leaderSn.isNotBlank() &&
            envelope.leaderEpoch > 0L &&
            envelope.leaderLeaseId.isNotBlank()
        ) {
            SyncLeaderFenceToken(token.shopId, envelope.leaderEpoch, envelope.leaderSn, envelope.leaderLeaseId)
        } else {
            null
        }
        // Only an envelope with all fence fields empty is rejected here. A partly filled fence
        // reaches the authority check as null.
        if (leaderFence == null && isLeaderFenceCompletelyMissing(envelope)) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        }
        // Returns the validated master for this sender. The same check runs again inside the
        // commit through the callback.
        val master = syncManager.requireValidatedRoleCoordinatorAuthority(leaderFence, message.fromSn)
        val deviceType = syncManager.latestRoleDecision?.localProfile?.deviceType
        // Only sub-devices wait for the first data import. Other device types and an unknown
        // decision skip this gate.
        if (deviceType == SyncDeviceType.SUB_DEVICE) {
            val applicationContext = CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException(
                    "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)",
                )
            // A KDS replica may not take tasks before its first data import is confirmed.
            if (InitialDataImportStore.pending(applicationContext, token.shopId)) {
                throw SyncTaskReceiveUnavailableException(
                    "KDS_INITIAL_IMPORT_PENDING",
                    "KDS 首次初始化尚未确认 token=$token",
                )
            }
        }
        // The commit runs under an error-log label that records the order id and revision.
        val committed: Boolean = CoreErrorLogStore.sync(
            "replica.commit_projection",
            "orderId=$orderId revision=${bundle.order.revision}",
        ) {
            repository.commitReplicaProjection(token, bundle, master, receiptKey, receiptSequence) {
                syncManager.requireValidatedRoleCoordinatorAuthority(leaderFence, message.fromSn)
            }
        }
        // When the projection was not committed, the returned action does nothing, so no
        // post-commit effects run.
        postCommit = if (!committed) {
            {}
        } else {
            {
                OrderSyncTaskService.afterReplicaOrderCommitted(
                    envelope,
                    database,
                    orderId,
                    token,
                    syncManager,
                    receiptKey,
                    payload,
                    deptId,
                )
            }
        }
    } else {
        // Any other task type fails with IllegalStateException rather than the
        // IllegalArgumentException used for payload mismatches.
        check(taskType == "master_data_initial_sync") { "Unsupported sync task type: $taskType" }
        val envelope = masterDataEnvelope ?: MasterDataSyncCodec.decode(payload)
        require(envelope.taskType == taskType) {
            "Master data content type mismatch: meta=$taskType, payload=${envelope.taskType}"
        }
        require(envelope.sourceSn == message.fromSn) { "Master data source identity mismatch" }
        // Master data is addressed to one device, so the target serial must equal this device's
        // own serial.
        require(envelope.targetSn == OrderSyncTaskService.currentLocalSn()) {
            "Master data target identity mismatch"
        }
        require(envelope.masterDataVersion >= MasterDataVersionStore.minimumRequestVersion(database, token)) {
            "主数据快照早于当前完整数据清理边界"
        }
        val syncManager = OrderSyncTaskService.syncManager
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        // Unlike the order branch, the fence is always built from the envelope fields, even blank
        // ones, and validatedMaster decides whether they are acceptable.
        val leaderFence = SyncLeaderFenceToken(
            envelope.shopId,
            envelope.leaderEpoch,
            envelope.leaderSn,
            envelope.leaderLeaseId,
        )
        val master = OrderSyncTaskService.validatedMaster(syncManager, leaderFence, message, envelope, token)
        // The master is validated again inside the commit transaction.
        val afterCommit = MasterDataSyncCodec.commitToDatabase(
            database,
            envelope,
            master,
            { OrderSyncTaskService.validatedMaster(syncManager, leaderFence, message, envelope, token) },
            token,
        )
        // The codec's own post-commit work runs first, then the service's snapshot follow-up.
        postCommit = {
            afterCommit()
            OrderSyncTaskService.afterMasterDataSnapshotCommitted(
                envelope,
                database,
                token,
                syncManager,
                leaderFence,
                message,
            )
        }
    }
    // The caller must run this action only after the commit has taken effect.
    return postCommit
}
