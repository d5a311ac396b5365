/*
 * Handles the device-control requests a peer sends to this device and returns a JSON reply for
 * each one. Dining-queue, PING, DEVICE_DIRECTORY, app-update and REFRESH_DB requests are answered
 * first, before any membership lookup. Every other action loads the shop's member snapshot,
 * requires the sender to be a listed remote member, and then runs one step of the master handoff
 * or one device command. The handoff shares reservation records in
 * DeviceMasterSwitchCoordinator.reservations: RESERVE_MASTER creates the reservation,
 * PENDING_REPORTS exports pending work and marks it exported, and COMMIT_MASTER requires that mark
 * while the old fence is still in force. Each step calls activityContext.requireCurrent again
 * after suspending, so a request that went stale mid-way throws instead of replying.
 */
package com.selvero.xyxpos.ordersystem.device

import android.util.Base64
import com.selvero.xyxpos.ad.ui.resolve
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.DeskMutationPublicationStore
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.device.canBecomeMaster
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.MasterDataTransferPurpose
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.requestMasterDataFromMasterIfNeeded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.diningqueue.handleDiningQueueAction
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * The opt-in is for ByteArray.toHexString, which the app-update branch uses to turn SHA-256
 * digests into hex strings.
 */
@OptIn(ExperimentalStdlibApi::class)
internal suspend fun handleDeviceMasterSwitch(
    source: String,
    action: String,
    body: JSONObject,
    activityContext: DeviceControlRequestContext
): JSONObject {
    // The request must still be current before any branch reads state or opens the database.
    activityContext.requireCurrent()

    val token = activityContext.token
    // The database is opened only for the three actions whose branches later call
    // checkNotNull(pendingDatabase); every other action gets null here.
    val pendingDatabase = if (action in setOf(
            "COMMIT_MASTER",
            "PENDING_REPORTS",
            "RECOVER_MASTER_PENDING"
        )
    ) CoreDatabaseManager.getDatabase() else null

    // The dining-queue requests peers send to the master (read, execute, board, screens).
    if (action in DiningQueueSync.actions) {
        // This branch returns before the member snapshot is loaded, so it does not need the sender
        // to be a listed member. The trailing lambda lets the dining-queue handler re-verify the
        // request.
        return handleDiningQueueAction(
            activityContext.manager.currentLocalLeaderFenceToken(),
            activityContext.manager,
            token,
            action,
            source,
            body,
        ) { activityContext.requireCurrent() }
    }

    // The master this device acknowledges, in the reply form MasterSwitchConfirmation.decode reads
    // (the switch's member confirmation and the handoff resume ask for it).
    if (action == "PING") {
        // When no fence is known, the reply still carries every field: an empty master, epoch 0
        // and an empty lease id.
        val acknowledged = activityContext.readMasterFence()
        return JSONObject()
            .put("sn", OrderSyncTaskService.currentLocalSn())
            .put("master", acknowledged?.leaderSn ?: "")
            .put("masterEpoch", acknowledged?.epoch ?: 0L)
            .put("masterLeaseId", acknowledged?.leaseId ?: "")
    }

    if (action == "DEVICE_DIRECTORY") {
        // The directory is loaded on the IO dispatcher, and the request body is passed through
        // unchanged.
        return withContext(Dispatchers.IO) {
            DeviceDirectoryRepository.loadDeviceDirectory(token, body)
        }
    }

    if (action in setOf(
            "APP_UPDATE_META",
            "APP_UPDATE_CHUNK"
        )
    ) {
        // App-update replies are tied to the fence read here, not just to the request.
        // requireCurrent(leader) throws if the master changes while a file is being hashed or
        // read.
        val leader = checkNotNull(activityContext.readMasterFence())
        activityContext.requireCurrent(leader)
        // `context` and `installed` are the app-update relay state declared in DeviceRemoteInfo.kt
        val baseApk = File(context.applicationInfo.sourceDir)
        // The cached package is reused only when the base APK path is unchanged and the chosen
        // file still has the recorded length and modification time. Otherwise both hashes are
        // recomputed.
        val current = installed?.takeIf {
            it.basePath == baseApk.absolutePath && it.file.isFile &&
                it.file.length() == it.length && it.file.lastModified() == it.modified
        } ?: run {
            val version = resolve(context)
            val digest = MessageDigest.getInstance("SHA-256")
            // The base APK is hashed in 64 KiB blocks. Currency is checked before each read, so a
            // long hash stops as soon as the request is superseded.
            FileInputStream(baseApk).use { stream ->
                val buffer = ByteArray(65536)
                while (true) {
                    activityContext.requireCurrent(leader)
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val sha256 = digest.digest().toHexString()
            // Prefer an already downloaded APK with identical content over the installed base APK
            val cached = File(context.filesDir, "app-update/$version").listFiles()?.firstOrNull { candidate ->
                candidate.isFile && candidate.extension == "apk" && candidate.length() == baseApk.length() &&
                    MessageDigest.getInstance("SHA-256").let { candidateDigest ->
                        FileInputStream(candidate).use { stream ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                activityContext.requireCurrent(leader)
                                val read = stream.read(buffer)
                                if (read < 0) break
                                candidateDigest.update(buffer, 0, read)
                            }
                        }
                        candidateDigest.digest().toHexString() == sha256
                    }
            }
            // The fence is checked once more before the result is stored, so a package computed
            // under a replaced master is not cached.
            activityContext.requireCurrent(leader)
            val file = cached ?: baseApk
            // The recorded length and modification time belong to the served file, cached or base,
            // and the reuse test above compares against exactly those values.
            InstalledPackage(
                baseApk.absolutePath,
                file,
                version,
                sha256,
                file.length(),
                file.lastModified()
            ).also { installed = it }
        }
        val result = if (action == "APP_UPDATE_META") {
            val version = current.version
            val sha256 = current.sha256
            val length = current.length
            val info = JSONObject()
                .put("packageName", context.packageName)
                .put("versionName", version)
                .put("versionCode", version.substringAfterLast('.').toLong())
                .put("sha256", sha256)
                .put("apkName", "base.apk")
                .put("apkUrl", current.url)
                .put("fileSize", length)
            // The manifest is nested in the reply as a JSON string, not as an object, and holds a
            // single info entry.
            JSONObject()
                .put("url", current.url)
                .put("length", length)
                .put("sha256", sha256)
                .put("manifest", JSONObject().put("infoList", JSONArray().put(info)).toString())
        } else {
            check(action == "APP_UPDATE_CHUNK") { "UNKNOWN_APP_UPDATE_ACTION action=$action" }
            // A chunk must name the same url and sha256 as the package served now. If the package
            // changed between requests, the call fails instead of mixing bytes from two files.
            check(
                body.getString("url") == current.url && body.getString("sha256") == current.sha256
            ) { "APP_UPDATE_PACKAGE_CHANGED request=$body current=${current.url}" }
            val offset = body.getLong("offset")
            val size = body.getInt("size")
            // The offset must fall inside the file, and size must be between 1 and 131072 bytes.
            check(offset >= 0L && offset < current.file.length() && size in 1..131072)
            // The last chunk is shortened: with a 300000-byte file, offset 262144 and size 131072,
            // only 37856 bytes are read.
            val bytes = ByteArray(minOf(size.toLong(), current.file.length() - offset).toInt())
            RandomAccessFile(current.file, "r").use { file ->
                file.seek(offset)
                file.readFully(bytes)
            }
            JSONObject()
                .put("offset", offset)
                .put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
        // The fence is checked after reading, so bytes read under a master that changed meanwhile
        // are not returned.
        activityContext.requireCurrent(leader)
        return result
    }
    if (action == "REFRESH_DB") {
        CoreLogger.i(
            "DatabaseBootstrap",
            "分机开始处理主机刷新控制 source=$source token=$token"
        )
        // Only a non-host device accepts this request, and only from the device it currently
        // treats as master.
        check(
            OrderSyncTaskService.currentLocalIsHost() == false &&
                OrderSyncTaskService.isCurrentMasterDevice(source)
        ) { "ONLY_MASTER_CAN_REFRESH_DB" }
        // Live data is pulled from the master on the IO dispatcher, and the dispatch result lists
        // which sns succeeded or failed.
        val reconciliation = withContext(Dispatchers.IO) {
            OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
                activityContext.manager,
                MasterDataTransferPurpose.LIVE_DATA_REFRESH,
                token = activityContext.token,
                currentGuard = activityContext,
            ).dispatch
        }
        CoreLogger.i(
            "DatabaseBootstrap",
            "分机刷新控制完成 source=$source " +
                "success=${reconciliation.successSns} failed=${reconciliation.failedSns}"
        )
        // The reply reports ready only when the requesting master itself is among the successful
        // sns.
        check(source in reconciliation.successSns) { "MASTER_DATABASE_REFRESH_FAILED" }
        return JSONObject().put("ready", true)
    }

    val appContext = DeviceMasterSwitchCoordinator.context
    val scopeToken = ShopDataScope.captureToken()
    // Devices waiting to be unbound are dropped from the snapshot, so they cannot act as the
    // sender below.
    val snapshot = DeviceRuntimeSnapshotRepository.load(
        appContext,
        scopeToken,
        false,
        OrderSyncTaskService.captureRuntimeReadContext(scopeToken)
    ).filterNot {
        it.unbindPending
    }
    activityContext.requireCurrent()
    check(source.isNotBlank()) { "DEVICE_CONTROL_SOURCE_MISSING" }
    // singleOrNull also returns null when the sn appears twice, so a duplicated or local sn fails
    // like an absent one.
    val sourceDevice = checkNotNull(
        snapshot.singleOrNull { it.sn == source && !it.unbindPending && !it.isLocal }
    ) { "DEVICE_CONTROL_SOURCE_NOT_MEMBER source=$source members=$snapshot" }

    return when (action) {
        "RESERVE_MASTER" -> {
            // Only a cashier can reserve the master role, and the reservation runs inside
            // MasterBusinessHandoff.reserve.
            check(sourceDevice.deviceTypeCode == "CASHIER")
            MasterBusinessHandoff.reserve {
                handleCashierShutdown(
                    activityContext,
                    token,
                    body,
                    source
                )
            }
            JSONObject().put("reserved", true)
        }

        "RELEASE_MASTER" -> {
            // The release is keyed by shop id, handoff id and sender, so it matches the key
            // RESERVE_MASTER reserved under.
            DeviceMasterSwitchCoordinator.reservations.release(token.shopId, body.getString("id"), source)
            JSONObject().put("released", true)
        }

        "PENDING_REPORTS" -> {
            // The sender must own the reservation for this handoff id, and this device must still
            // be host before any export.
            DeviceMasterSwitchCoordinator.reservations.requireOwner(token.shopId, body.getString("id"), source)
            check(OrderSyncTaskService.currentLocalIsHost() == true)
            val identity = MasterBusinessHandoffIdentity(token, body.getString("id"), source)
            val database = checkNotNull(pendingDatabase)
            // exported is filled by the export lambda and read back through the first lambda
            // passed to runSerialized.
            var exported = ""
            val pendingSnapshot = withContext(Dispatchers.IO) {
                MasterBusinessHandoff.runSerialized(
                    identity,
                    { exported },
                    {
                        activityContext.requireCurrent()
                        DeviceMasterSwitchCoordinator.reservations.requireOwner(
                            token.shopId,
                            identity.transactionId,
                            source
                        )
                    },
                    { db -> exported = MasterBusinessHandoff.exportPending(db, identity) },
                    database
                )
            }
            // Ownership and host role are checked again after the IO step, because either may have
            // changed while it ran.
            activityContext.requireCurrent()
            DeviceMasterSwitchCoordinator.reservations.requireOwner(token.shopId, identity.transactionId, source)
            check(OrderSyncTaskService.currentLocalIsHost() == true)
            val reservations = DeviceMasterSwitchCoordinator.reservations
            // Reading and writing the owner record under the reservations lock keeps concurrent
            // requests from overwriting each other. optBoolean short-circuits the check, so the
            // record is written only once, and a failed commit throws.
            synchronized(reservations) {
                val record = reservations.ownerRecord(token.shopId, identity.transactionId, source, false)
                // Persist the exported flag once, keyed by the shop id
                check(
                    record.optBoolean("exported") ||
                        reservations.delegate.edit()
                            .putString(token.shopId.toString(), record.put("exported", true).toString())
                            .commit()
                )
            }
            JSONObject().put("snapshot", pendingSnapshot)
        }

        "RECOVER_MASTER_PENDING" -> {
            // This device must be host and the leader named by the current fence, and the sender
            // must be a cashier.
            val local = snapshot.single { it.isLocal }
            val fence = checkNotNull(activityContext.readMasterFence())
            check(local.sn == fence.leaderSn && local.isHost == true && sourceDevice.deviceTypeCode == "CASHIER")
            val database = checkNotNull(pendingDatabase)
            KdsStateStore.receive(
                database,
                body.getString("snapshot"),
                source,
                token,
                local.sn
            ) {
                activityContext.requireCurrent(fence)
            }.also { result ->
                if (result.getJSONArray("accepted").length() > 0) {
                    ConfirmedLocalMutation.wakeUp(database, token)
                    DeskMutationPublicationStore.request(database, token)
                    DeskViewPublicationStore.request(database, token)
                }
            }
        }

        "COMMIT_MASTER" -> {
            val session = decode(body, token.shopId)
            // The sender must be a cashier named as the next leader, and this device must be the
            // previous leader.
            check(
                sourceDevice.deviceTypeCode == "CASHIER" &&
                    session.next.leaderSn == source &&
                    snapshot.single { it.isLocal }.sn == session.previous.leaderSn
            )
            val identity = MasterBusinessHandoffIdentity(token, session.transactionId, source)
            val current = activityContext.readMasterFence()
            // Two fence states are allowed: previous, meaning not yet committed, and next, meaning
            // a repeat after the commit. Any other fence means a newer handoff replaced this one.
            check(
                current == session.previous || current == session.next
            ) { "MASTER_HANDOFF_SUPERSEDED session=$session current=$current" }
            // The reservation and the exported mark are required only while the old fence holds. A
            // repeat after the fence has moved to next skips both checks.
            if (current == session.previous) {
                DeviceMasterSwitchCoordinator.reservations.requireOwner(
                    token.shopId,
                    session.transactionId,
                    source
                )
                val reservations = DeviceMasterSwitchCoordinator.reservations
                check(
                    synchronized(reservations) {
                        reservations.ownerRecord(token.shopId, session.transactionId, source, true)
                            .optBoolean("exported")
                    }
                )
            }
            val database = checkNotNull(pendingDatabase)
            // The export proof is read under the same serialized handoff identity, and the commit
            // cannot happen without it.
            val exportProven = withContext(Dispatchers.IO) {
                MasterBusinessHandoff.runSerialized(
                    identity,
                    { MasterBusinessHandoff.isExported(identity) },
                    activityContext::requireCurrent,
                    { db -> MasterBusinessHandoff.loadExportProof(db, identity) },
                    database
                )
            }
            check(exportProven) { "MASTER_HANDOFF_EXPORT_PROOF_MISSING session=$session" }
            // The fence is switched to session.next here, and the returned fence is what the later
            // guard and the reply use.
            val committed = OrderSyncTaskService.commitMasterSwitchInternal(
                source,
                activityContext,
                session.next,
                false
            )
            var imported = ""
            withContext(Dispatchers.IO) {
                // The handoff is completed after the commit, and its guard checks currency against
                // the newly committed fence.
                MasterBusinessHandoff.runSerialized(
                    identity,
                    { imported },
                    { activityContext.requireCurrent(committed) },
                    { db -> imported = MasterBusinessHandoff.completeHandoff(db, identity) },
                    database
                )
            }
            val localSn = snapshot.single { it.isLocal }.sn
            // The reply uses the same field set as PING, with empty or zero values when the commit
            // returned no fence.
            JSONObject()
                .put("sn", localSn)
                .put("master", committed?.leaderSn ?: "")
                .put("masterEpoch", committed?.epoch ?: 0L)
                .put("masterLeaseId", committed?.leaseId ?: "")
        }

        "SET_LOCAL_MASTER" -> {
            check(sourceDevice.deviceTypeCode == "CASHIER")
            val local = snapshot.single { it.isLocal }
            // The local device must be able to become master before the switch runs on the IO
            // dispatcher.
            check(local.canBecomeMaster())
            val switched = withContext(Dispatchers.IO) {
                runMasterSwitch(
                    { activityContext.requireCurrent() },
                    local.sn,
                    token,
                    CoreDatabaseManager.getDatabase()
                )
            }
            JSONObject()
                .put("sn", local.sn)
                .put("master", switched?.leaderSn ?: "")
                .put("masterEpoch", switched?.epoch ?: 0L)
                .put("masterLeaseId", switched?.leaseId ?: "")
        }

        "UNBIND_DEVICES" -> {
            // Only the host handles unbinding. The sn list keeps the order and any duplicates sent
            // in the body.
            check(OrderSyncTaskService.currentLocalIsHost() == true)
            val snList = buildList {
                val array = body.getJSONArray("sns")
                repeat(array.length()) {
                    add(array.getString(it))
                }
            }
            // The backend call comes first, so if it throws, no local unbind record is written.
            sendDeviceUnbindBackend(token, snList)
            val result = JSONObject().put("success", true)
            // The local marks are written only while the shop scope token is still unchanged, and
            // then an upload is scheduled.
            ShopDataScope.withUnchanged(token) {
                markDevicesUnbindPending(snapshot, token.shopId, snList)
            }
            DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(DeviceMasterSwitchCoordinator.context)
            result
        }

        "RESOURCE_META",
        "RESOURCE_CHUNK" -> execute(action, body, activityContext)

        else -> error("UNKNOWN_DEVICE_CONTROL_ACTION")
    }
}

/**
 * RESERVE_MASTER on the serving master: while the request is current and this device is still the
 * host, the shop's master role is reserved for the handoff body.id to source (the cashier taking
 * over), which stops business writes here until it is released or expires.
 */
private fun handleCashierShutdown(
    activityContext: DeviceControlRequestContext,
    token: ShopDataScopeToken,
    body: JSONObject,
    source: String,
) {
    // The guard lambda is built, requiring currency and host role, and the resulting reservation
    // function is invoked at once by the trailing call.
    DeviceMasterSwitchCoordinatorSwitchLambda0(
        {
            activityContext.requireCurrent()
            check(OrderSyncTaskService.currentLocalIsHost() == true) { "ONLY_MASTER_CAN_RESERVE" }
        },
        token,
        body.getString("id"),
        source,
    )()
}

/**
 * Records the members sns of shopId, as snapshot lists them, as being unbound (their unbind
 * records, uploaded by the pending local upload); a member no longer listed is already pending.
 */
private fun markDevicesUnbindPending(snapshot: List<CoreDeviceRuntimeInfo>, shopId: Long, sns: List<String>) {
    // distinct stops a repeated sn from being recorded twice, and an sn not in the snapshot is
    // skipped.
    for (sn in sns.distinct()) {
        val device = snapshot.firstOrNull { it.sn == sn } ?: continue
        CoreDeviceUnbindStore.record(DeviceMasterSwitchCoordinator.context, shopId, device)
    }
}

/**
 * RECOVER_MASTER_PENDING on the serving master: the pending work an earlier master exported for a
 * handoff that never completed (its unsent business requests and inventory markers, the export
 * MasterBusinessHandoff.exportPending writes, retargeted at this master as candidateSn) is taken
 * over here. An entry whose key this database lacks is stored, or already holds with the same value,
 * is accepted; one it holds with another value is a real conflict and is reported as failed (the
 * sender keeps it). Entries may only name the shop's request and inventory marker keys.
 */
private suspend fun KdsStateStore.receive(
    database: com.selvero.xyxpos.core.data.db.CoreRoomDatabase,
    snapshotJson: String,
    source: String,
    token: ShopDataScopeToken,
    localSn: String,
    validate: () -> Unit,
): JSONObject = withContext(Dispatchers.IO) {
    // The snapshot must belong to this shop and name this device as candidate. Otherwise require
    // throws before any entry is read.
    val snapshot = requireNotNull(com.alibaba.fastjson.JSON.parseObject(snapshotJson))
    val shopId = token.shopId
    require(snapshot.getLongValue("shopId") == shopId && snapshot.getString("candidateSn") == localSn) {
        "MASTER_RECOVERY_SCOPE_CHANGED source=$source snapshot=${snapshot.getString("transactionId")}"
    }
    // Every entry key is checked before the transaction starts, so one key outside the two
    // prefixes rejects the whole request with nothing written.
    val entries = snapshot.getJSONArray("entries").orEmpty().map { item ->
        val entry = item as com.alibaba.fastjson.JSONObject
        val key = requireNotNull(entry.getString("key"))
        require(
            key.startsWith("offline_business_request:$shopId:") ||
                key.startsWith("goods.inventory.dirty.v1:$shopId:")
        ) { "HANDOFF_ENTRY_SCOPE_CHANGED" }
        com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(key, requireNotNull(entry.getString("value")))
    }
    val accepted = JSONArray()
    val failed = JSONArray()
    // Currency is checked just before the write transaction.
    validate()
    ShopDataScope.withUnchanged(token) {
        database.runInTransaction {
            val dao = database.coreKeyValueDao()
            for (entry in entries) {
                // Example: a stored value equal to the sent value is accepted without a write, a
                // missing key is inserted, and a different stored value is marked failed and left
                // as it is.
                val stored = dao.getByKey(entry.key)?.value
                when (stored) {
                    null -> {
                        dao.insertOrReplace(entry)
                        accepted.put(entry.key)
                    }
                    entry.value -> accepted.put(entry.key)
                    else -> failed.put(entry.key)
                }
            }
        }
    }
    // This second check runs after the transaction has committed, so if it throws, accepted
    // entries stay stored but no reply is returned.
    validate()
    JSONObject().put("accepted", accepted).put("failed", failed)
}
