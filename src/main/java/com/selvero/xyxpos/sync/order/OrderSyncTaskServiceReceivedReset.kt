package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.recovery.recoverMissingReplicaSnapshot
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDatabaseResult
import com.selvero.xyxpos.core.data.reset.BusinessDataResetPendingCleanup
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * The replica's side of BUSINESS_DATA_RESET (BusinessDataResetHandler): the master's reset is
 * applied to this device's database, then the replica rebuilds its local caches and pulls the
 * master's authoritative database again before its master snapshot counts as ready.
 */

/** Key that makes the next authoritative pull ask for a full file (read by DatabaseBootstrapExchange). */
private fun replicaResetPendingKey(shopId: Long) = "replica_reset_pending:$shopId"

/**
 * Clears the shop's business data in one transaction under the master's reset id and time (as
 * BusinessDataResetManager does on the master), storing the local queue cleanup the recovery
 * sweep runs and the mark that forces the next pull of the master's database to be a full file.
 */
internal fun OrderSyncTaskService.resetReceivedShop(
    token: ShopDataScopeToken,
    message: BusinessMessage,
): BusinessDataResetDatabaseResult {
    val body = JSONObject(message.body)
    val requestId = body.getString("requestId")
    val issuedAtMillis = body.getLong("issuedAtMillis")
    val database = CoreDatabaseManager.database
    val result = database.runInTransaction<BusinessDataResetDatabaseResult> {
        ShopDataScope.requireUnchanged(token)
        database.coreKeyValueDao().insertOrReplace(
            BusinessDataResetPendingCleanup.capture(token.shopId, requestId, null, null),
        )
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(replicaResetPendingKey(token.shopId), requestId),
        )
        database.businessDataResetDao().reset(token.shopId, issuedAtMillis, requestId)
    }
    CoreLogger.i("OrderSyncTaskService", "已执行主机下发的营业数据重置 token=$token requestId=$requestId result=$result")
    return result
}

/** The published sync runtime of the current shop binding, or null when there is none. */
internal fun OrderSyncTaskService.shopSyncIdentity(): DeviceControlRequestContext? = publishedDeviceControlRequest()

/**
 * Rebuilds this device's cached business state from its (reset) database while [identity] is
 * still the current runtime: false when there is none, it changed, or a step failed.
 */
internal suspend fun OrderSyncTaskService.reloadSnapshotForReceivedResetRetry(
    identity: DeviceControlRequestContext?,
): Boolean {
    if (identity == null) return false
    return try {
        identity.requireCurrent()
        val token = identity.token
        val database = CoreDatabaseManager.getDatabase()
        withContext(Dispatchers.IO) { ShopOrderFlowSettingsStore.reload() }
        CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot(
            database,
            identity.readPublishedRole()?.localProfile?.deviceType == SyncDeviceType.POS,
        )
        OrderSyncBridge.notifyMasterDataImported()
        OrderSyncBridge.notifyRemoteOrderImported(shopId = token.shopId)
        OrderApproveQueueManager.refreshImportedLocalSnapshot(token)
        identity.requireCurrent()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e("OrderSyncTaskService", "营业数据重置后本机快照重建失败 identity=${identity.token}", e)
        false
    }
}

/**
 * Pulls the selected master's authoritative database into this replica (a full file while the
 * reset mark stands), then marks the master snapshot ready if that master is still current and
 * connected. False when this device is no replica with a master, or the pull failed.
 */
internal suspend fun OrderSyncTaskService.pullReplicaSnapshotAndMarkReady(): Boolean {
    val request = shopSyncIdentity() ?: return false
    return pullMasterDatabase(request) != null && synchronized(masterCommunicationLock) { currentMasterSnapshotReady }
}

/**
 * Pulls the authoritative database of the master that request's runtime has selected into this
 * replica (recoverMissingReplicaSnapshot) and marks the master snapshot ready if that master is still
 * current and connected. Answers the master's sn once its database is applied, or null when this
 * device is no replica with a master or the pull failed (logged).
 */
internal suspend fun OrderSyncTaskService.pullMasterDatabase(request: DeviceControlRequestContext): String? {
    val role = request.readPublishedRole()
        ?.takeIf { it.localProfile.isHost == false }
        ?: return null
    val master = role.selectedMasterPeer ?: return null
    val masterSn = master.profile.sn
    val token = request.token
    val sameMaster = {
        request.requireCurrent()
        check(request.readPublishedRole()?.selectedMasterPeer?.profile?.sn == masterSn) { "MASTER_CHANGED" }
    }
    try {
        // The copy itself is the replica snapshot recovery's (retries, caches rebuilt, the copy
        // recorded for this master and the master snapshot marked ready).
        recoverMissingReplicaSnapshot(request, roleDataConvergenceKey(role), sameMaster, masterSn, null)
        withContext(Dispatchers.IO) {
            ShopDataScope.withUnchanged(token) {
                CoreDatabaseManager.database.coreKeyValueDao().deleteByKey(replicaResetPendingKey(token.shopId))
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e("OrderSyncTaskService", "拉取主机数据库失败 master=$masterSn token=$token", e)
        return null
    }
    return masterSn
}
