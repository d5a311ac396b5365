package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.recovery.BootstrapCopyScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** One authoritative copy at a time; a request made while one runs waits for it (chosen names). */
private val authoritativeCopyMutex = Mutex()

@Volatile
private var runningAuthoritativeCopyScope: BootstrapCopyScope? = null

/**
 * A replica copies the authoritative database of its selected master masterSn under the master
 * fence it holds now ([CopyAuthoritativeDatabaseFromMaster]). Without force, a finished copy of the
 * same master scope is reused; a forced request that had to wait for a running copy of the same
 * scope reuses that copy. The copy only ever comes from the master the fence names (read first), so
 * restrictToAuthoritativePeer, which the connect recovery sets, asks for nothing more.
 */
internal suspend fun OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(
    context: DeviceControlRequestContext,
    masterSn: String,
    force: Boolean,
    restrictToAuthoritativePeer: Boolean = false,
) {
    val manager = context.manager
    val token = context.token
    val authority = checkNotNull(context.readMasterFence()) { "MASTER_UNAVAILABLE master=$masterSn token=$token" }
    check(authority.leaderSn == masterSn) { "MASTER_CHANGED master=$masterSn fence=$authority" }
    validateMaster(context, authority)
    val source = requireNotNull(manager.getBusinessPeers().firstOrNull { it.profile.sn == masterSn }) {
        "权威数据库直传找不到主机 master=$masterSn token=$token"
    }
    val copyScope = BootstrapCopyScope(manager, token, source)
    val running = runningAuthoritativeCopyScope
    authoritativeCopyMutex.withLock {
        runningAuthoritativeCopyScope = copyScope
        try {
            CopyAuthoritativeDatabaseFromMaster(
                force,
                running != null,
                token,
                manager,
                source,
                masterSn,
                CoreDatabaseManager.getDatabase(),
                context,
                authority,
                copyScope,
            ).run(running == copyScope)
        } finally {
            runningAuthoritativeCopyScope = null
        }
    }
}

/** The request is current, this device is still a replica and authority still leads it. */
internal fun OrderSyncTaskService.validateMaster(request: DeviceControlRequestContext, authority: SyncLeaderFenceToken) =
    copyAuthoritativeDatabaseFromMasterValidateMaster(request, authority)

internal fun OrderSyncTaskService.copyAuthoritativeDatabaseFromMasterValidateMaster(
    request: DeviceControlRequestContext,
    authority: SyncLeaderFenceToken,
) {
    request.requireCurrent(authority)
    val role = request.readPublishedRole()
    check(role?.localProfile?.isHost == false && role.selectedMasterPeer?.profile?.sn == authority.leaderSn) {
        "MASTER_CHANGED master=${authority.leaderSn}"
    }
}

/** As [validateMaster], and the shop binding is still published and masterSn leads it. */
internal fun OrderSyncTaskService.requireMasterAuthority(
    masterSn: String,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    request: DeviceControlRequestContext,
    authority: SyncLeaderFenceToken,
) {
    validateMaster(request, authority)
    ShopDataScope.requirePublishedBinding(token)
    check(authority.leaderSn == masterSn && manager.currentRoleCoordinatorToken() == authority) { "MASTER_CHANGED master=$masterSn" }
}

/**
 * Holds the shop's offline business for the handoff to the master of identity: the export of its
 * unsent requests and inventory markers ([MasterBusinessHandoff.exportPending], an export of the
 * same identity is reused), taken with every confirmed local mutation held off. Returns the export.
 */
internal fun MasterBusinessHandoff.acquireWriter(
    identity: MasterBusinessHandoffIdentity,
    database: CoreRoomDatabase,
    validate: () -> Unit,
): String {
    var exported = ""
    runSerialized(identity, { exported }, validate, { db -> exported = exportPending(db, identity) }, database)
    return exported
}

/**
 * After the master answered a RECOVER_MASTER_PENDING for snapshot (sent as sentSnapshot, retargeted
 * at the master): the entries it accepted are its own now and leave this device (when unchanged
 * here), the row the snapshot was read from (the export or an earlier pending recovery) is
 * dropped, and the entries it refused stay, with their frozen snapshot kept as a pending recovery
 * for the next copy.
 */
internal fun MasterBusinessHandoff.savePendingRecovery(
    sentSnapshot: String,
    snapshot: String,
    identity: MasterBusinessHandoffIdentity,
    result: JSONObject,
    database: CoreRoomDatabase,
    validate: () -> Unit,
) {
    val shopId = identity.token.shopId
    val sent = requireNotNull(JSON.parseObject(sentSnapshot))
    val accepted = result.getJSONArray("accepted").let { array -> (0 until array.length()).map(array::getString).toSet() }
    val failed = result.getJSONArray("failed").let { array -> (0 until array.length()).map(array::getString).toSet() }
    val entries = sent.getJSONArray("entries").orEmpty().map { it as com.alibaba.fastjson.JSONObject }
    runSerialized(identity, {}, validate, { db ->
        val dao = db.coreKeyValueDao()
        entries.filter { it.getString("key") in accepted }.forEach { dao.deleteByKeyAndValue(it.getString("key"), it.getString("value")) }
        dao.deleteByKeyAndValue(exportKey(shopId), snapshot)
        dao.getByKeyPrefix(recoveryPrefix(shopId)).filter { it.value == snapshot }.forEach { dao.deleteByKey(it.key) }
        val kept = entries.filter { it.getString("key") in failed }
        if (kept.isNotEmpty()) {
            sent["entries"] = JSONArray(kept)
            dao.insertOrReplace(CoreKeyValueEntity(recoveryPrefix(shopId) + identity.transactionId, sent.toJSONString()))
        }
    }, database)
}
