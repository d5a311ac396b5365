/*
 * Runs one of eighteen deferred jobs, chosen by kind, each reading the Long and the two object
 * slots captured at construction. Most jobs apply shop-scoped data: device binding info, desk
 * restores, key-value records, order processes, permission, staff-login and connectivity
 * snapshots, dining queue rows and advertisement snapshots. Many take the Long as a shop id or as
 * a generation or revision number that is compared under a lock, so results from a superseded
 * refresh are dropped. Jobs return Unit unless the caller needs a value: a change count, a
 * session, or a Boolean verdict.
 * Spare copy of PosApplicationLambda22 as the first commit merged it. Kinds 0 and 13 and the
 * default branch are not repeated here: they stand in PosApplicationLambda22 (pending/), which
 * the else branch below calls.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.goods.key
import android.content.Context
import android.database.SQLException
import androidx.compose.ui.graphics.AndroidPaint
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordOrderBindingPolicy
import com.selvero.xyxpos.core.data.desk.DeskSnapshotWriter
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportItem
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderProcessMemoryCache
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.permission.ConfirmedRolePermissions
import com.selvero.xyxpos.core.data.permission.PosPermissionSnapshot
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueCounter
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityObservation
import com.selvero.xyxpos.core.network.CoreConnectivityRefreshController
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationScope
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import java.util.UUID


// 按 kind 分派的延迟任务，捕获一个 Long 与两个对象参数。
class PosApplicationLambda22SpareBranches(
    @JvmField val value: Long,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * Builds a kind 1 desk-restore job with the desk id as value, the paint as first and the
     * entity as second.
     */
    constructor(
        paint: AndroidPaint,
        deskId: Long,
        group: DeskSnapshotWriter.DeskGroup,
        entity: DeskInfoEntity?,
        records: LinkedHashMap<*, *>,
    ) : this(deskId, paint, entity, 1) {
        deskRecords = records
    }

    // Opening records captured by the kind 1 constructor.
    private var deskRecords: LinkedHashMap<*, *>? = null

    /**
     * Alternate argument orders only reorder the same three captured values into the primary
     * constructor.
     */
    constructor(first: Any?, value: Long, second: Any?, kind: Int) : this(value, first, second, kind)

    constructor(first: Any?, second: Any?, value: Long, kind: Int) : this(value, first, second, kind)

    /**
     * Kind 10: reads the current addresses, then publishes them only if the controller's confirmed
     * version still equals the version captured in value.
     */
    private fun refreshConnectivity(): Any {
        val observation = first as CoreConnectivityObservation
        val controller = second as CoreConnectivityRefreshController
        val version = value
        // Addresses are read outside the lock, so slow reads do not block other publishers.
        val ipv4Address = observation.readIpv4Address() as String
        val lanAddresses = observation.readLanAddresses()
        // Comparing the version inside the publication lock means a newer refresh cannot be
        // overwritten by this older one.
        synchronized(controller.publication) {
            // 只有版本未变化时才发布刷新结果
            if (controller.confirmedVersion == version) {
                // Only the address fields are replaced, and every other field of the current state
                // is kept through copy.
                controller.publish(
                    controller.state.value.copy(
                        localIpv4Address = ipv4Address,
                        lanAddresses = lanAddresses,
                    ),
                )
            }
        }
        return Unit
    }

    /**
     * Dispatches on kind; kinds 0 to 17 are explicit branches and any other value runs an action
     * under a binding generation.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            // Kind 1: restores one desk and its opening records for the current shop and returns
            // how many rows were written.
            1 -> {
                val paint = first as AndroidPaint
                val deskId = value
                val entity = second as DeskInfoEntity?
                paint.checkOwner(deskId, "desk_info")
                // The shop token and database come from the paint's internalShader and
                // internalPaint.
                val token = paint.internalShader as ShopDataScopeToken
                val database = paint.internalPaint as CoreRoomDatabase
                val records = ArrayList<DeskRecordEntity>(deskRecords?.size ?: 0)
                deskRecords?.values?.forEach { records.add(it as DeskRecordEntity) }
                // 按 id 分组，重复记录必须内容一致
                val grouped = LinkedHashMap<Long?, MutableList<DeskRecordEntity>>()
                for (record in records) {
                    grouped.getOrPut(record.id) { ArrayList() }.add(record)
                }
                val uniqueRecords = ArrayList<DeskRecordEntity>(grouped.size)
                for ((id, values) in grouped) {
                    require(values.distinct().size == 1) {
                        "\u5f00\u684c\u8bb0\u5f55\u91cd\u590d\u4e14\u5185\u5bb9\u51b2\u7a81 id=$id"
                    }
                    uniqueRecords.add(values.first())
                }
                // Every lookup below is filtered by this shop id, so rows from another shop count
                // as missing.
                val shopId = token.shopId
                val existing = database.deskInfoDao().getById(deskId, shopId)
                // A null entity fails here with IllegalArgumentException, after the duplicate
                // check and the current-row lookup.
                requireNotNull(entity)
                // The stored occupancy is kept; a desk with no stored row restores as EMPTY.
                val useStatus = existing?.useStatus ?: DeskStatusEnum.EMPTY.remoteValue
                // The incoming status is therefore never applied, and only the other fields are
                // restored.
                val restored = entity.copy(useStatus = useStatus)
                val modelId = restored.modelId
                val areaId = restored.areaId
                // Model and area references are optional, but when set they must exist in the same
                // shop or the restore stops with IllegalArgumentException.
                if (modelId != null) {
                    require(database.deskModelDao().getById(modelId, shopId) != null) {
                        "\u9910\u684c\u5f15\u7528\u7684\u684c\u578b\u4e0d\u5b58\u5728 deskId=$deskId modelId=$modelId"
                    }
                }
                if (areaId != null) {
                    require(database.deskAreaDao().getById(areaId, shopId) != null) {
                        "\u9910\u684c\u5f15\u7528\u7684\u533a\u57df\u4e0d\u5b58\u5728 deskId=$deskId areaId=$areaId"
                    }
                }
                var changes: Int
                // Writing only on a difference keeps the count accurate; an identical desk adds 0.
                if (restored != existing) {
                    database.deskInfoDao().insert(restored)
                    changes = 1
                } else {
                    changes = 0
                }
                // Each record is checked, normalized and written in turn, so a failure part way
                // leaves earlier writes to the caller's transaction handling.
                for (record in uniqueRecords) {
                    val recordId = requireNotNull(record.id)
                    // Every record id needs its own ownership check, separate from the desk's.
                    paint.checkOwner(recordId, "desk_record")
                    val existingRecord = database.deskRecordDao().getById(recordId, shopId)
                    if (existingRecord != null) {
                        // An existing record may be rewritten but not moved to another desk.
                        require(existingRecord.deskId == deskId) {
                            "\u6062\u590d\u4e0d\u80fd\u79fb\u52a8\u5df2\u5b58\u5728\u7684\u5f00\u684c\u8bb0\u5f55 id=$recordId"
                        }
                    }
                    // Record state follows the restored desk's lifecycle, so inUse is false only
                    // when the desk is EMPTY.
                    val lifecycleStatus = DeskStatusEnum.fromValue(restored.useStatus).lifecycleStatus
                    val normalized = DeskRecordOrderBindingPolicy.normalizeIncoming(record, existingRecord)
                    // The flow status is matched case-insensitively and stored in canonical form;
                    // a value that matches no status becomes null.
                    val orderStatus = OrderLifecycleStatus.entries.firstOrNull {
                        it.storageValue.equals(normalized.orderFlowStatus, ignoreCase = true)
                    }
                    val updated = normalized.copy(
                        inUse = lifecycleStatus != DeskLifecycleStatus.EMPTY,
                        orderFlowStatus = orderStatus?.storageValue,
                        deskStatus = lifecycleStatus.storageValue,
                    )
                    // After insert the row is re-read and must equal what was written, otherwise
                    // check throws IllegalStateException.
                    if (updated != existingRecord) {
                        database.deskRecordDao().insert(updated)
                        check(database.deskRecordDao().getById(recordId, shopId) == updated) {
                            "\u5df2\u5220\u9664\u7684\u5f00\u684c\u8bb0\u5f55\u4e0d\u80fd\u4ece\u540e\u53f0\u6062\u590d id=$recordId"
                        }
                        changes++
                    }
                }
                // Example: a changed desk plus two changed records gives 3; nothing changed gives
                // 0.
                return changes
            }
            // Kind 2: stores the idempotency key built from the shop id and a one-item list under
            // the key from key.
            2 -> {
                val database = first as CoreRoomDatabase
                val shopId = value
                val item = second as GoodsInventoryReportItem
                // insertOrReplace means a repeat for the same key overwrites the earlier value.
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(
                        key(shopId, item),
                        GoodsInventoryMode.buildIdempotencyKey(shopId, listOf(item)),
                    ),
                )
                return Unit
            }
            // Kind 3: records a failed HTTP mutation, then removes its confirmed plan entry.
            3 -> {
                val database = first as CoreRoomDatabase
                val shopId = value
                val data = second as JSONObject
                // Example: shop 7 with completionId "abc" gives key "failed_http_mutation:7:abc";
                // a missing completionId uses a random UUID, so each such failure gets a new row.
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(
                        "failed_http_mutation:" + shopId + ":" +
                            (data.getString("completionId") ?: UUID.randomUUID()).toString(),
                        data.toJSONString(),
                    ),
                )
                // The failure row is written before the plan is deleted, so an exception in the
                // first write leaves the plan in place.
                database.coreKeyValueDao().deleteByKey(ConfirmedLocalMutation.planKey(data))
                return Unit
            }
            // Kind 4: imports order processes and their persistence data for one shop.
            4 -> {
                val repository = first as LocalTableOrderRepository
                val shopId = value
                val bundle = second as OrderSyncBundle
                val database = repository.database
                val processes = bundle.processes
                val persistence = bundle.processPersistence
                // The caller must already hold a transaction, so these writes commit or roll back
                // together with the sync inbox.
                check(database.inTransaction()) {
                    "\u6d41\u7a0b\u526f\u672c\u5fc5\u987b\u4e0e\u540c\u6b65 Inbox \u540c\u4e8b\u52a1\u63d0\u4ea4"
                }
                // The shop scope must not have switched since the job was built.
                ShopDataScope.requireUnchanged(shopId)
                // Every process must belong to this shop and have a positive id; a single failure
                // throws before anything is written.
                for (process in processes) {
                    require(process.deptId == shopId && process.id > 0L)
                }
                database.orderProcessDao().insertAll(processes)
                database.orderProcessPersistenceDao().mergeImportedPersistence(
                    shopId,
                    persistence.links,
                    persistence.boundaries,
                    persistence.tasks,
                    persistence.backendAcknowledgements,
                )
                // The in-memory process cache is cleared after the writes, so later reads load the
                // imported rows.
                synchronized(OrderProcessMemoryCache) {
                    OrderProcessMemoryCache.entries.clear()
                }
                return Unit
            }
            // Kind 5: only logs a member top-up whose payment arrived but whose ledger entry still
            // needs recovery, with the database error attached.
            5 -> {
                val paymentId = value
                val token = first as ShopDataScopeToken
                val error = second as SQLException
                CoreLogger.e(
                    "mMember",
                    "\u5145\u503c\u5df2\u5230\u8d26\uff0c\u6b63\u5f0f\u6d41\u6c34\u5f85\u6062\u590d paymentId=$paymentId token=$token",
                    error,
                )
                return Unit
            }
            // Kind 6: publishes role permissions loaded from the database, once per token and only
            // for the current refresh generation.
            6 -> {
                val generation = value
                val token = first as ShopDataScopeToken
                val permissions = second as ConfirmedRolePermissions
                synchronized(PosRolePermissionRepository.lock) {
                    // A newer refresh generation, or a token already restored, makes this call do
                    // nothing.
                    if (generation == (PosRolePermissionRepository.refreshGeneration.value as Number).toLong() &&
                        PosRolePermissionRepository.restoredToken != token
                    ) {
                        val current = PosRolePermissionRepository.mutableSnapshot.value as PosPermissionSnapshot
                        // The published snapshot is reused only when it belongs to the same token;
                        // otherwise a fresh one for the token starts.
                        val snapshot = (if (current.token == token) current else null)
                            ?: PosPermissionSnapshot(token)
                        // In the map plus, the snapshot's own roles win over loaded roles with the
                        // same key, and its confirmed role ids are kept unless null.
                        PosRolePermissionRepository.publish(
                            snapshot.copy(
                                roles = permissions.roles + snapshot.roles,
                                confirmedRoleIds = snapshot.confirmedRoleIds ?: permissions.confirmedRoleIds,
                            ),
                        )
                        // Marking the token restored stops a second load for the same token from
                        // publishing again.
                        PosRolePermissionRepository.restoredToken = token
                        CoreLogger.i(
                            "PosRolePermission",
                            "\u6570\u636e\u5e93\u6743\u9650\u7f13\u5b58\u521d\u59cb\u5316\u5b8c\u6210 shopId=" +
                                token.shopId + " roles=" + permissions.roles.keys,
                        )
                    }
                }
                return Unit
            }
            // Kind 7: caches staff login messages for a token, only if no clear happened since the
            // revision was captured.
            7 -> {
                val revision = value
                val token = first as ShopDataScopeToken
                val messages = second as List<*>
                synchronized(StaffLoginMessageCodec.snapshotLock) {
                    if (StaffLoginMessageCodec.clearRevision == revision) {
                        val memorySnapshot = StaffLoginMessageCodec.memorySnapshot
                        // An existing snapshot for the same token is left as is; a missing one or
                        // one for another token is replaced.
                        if (memorySnapshot?.first != token) {
                            StaffLoginMessageCodec.memorySnapshot = Pair(token, messages)
                        }
                    }
                }
                return Unit
            }
            // Kind 8: publishes a login session if its generation is still current and returns the
            // session now in effect, which may be null.
            8 -> {
                val generation = value
                var session = first as PosStaffLoginSession?
                val token = second as ShopDataScopeToken
                synchronized(PosStaffSession.currentLoginSessionLock) {
                    // Example: captured generation 4 and current 4 publish the session and move
                    // the generation to 5; current 5 falls back to the cache.
                    if (PosStaffSession.currentLoginSessionGeneration != generation) {
                        // 会话已被其他流程替换，只沿用同店铺的缓存会话
                        val cached = PosStaffSession.cachedCurrentLoginSession
                        // A cached session for another shop is never returned.
                        session = if (cached != null && cached.shopId == token.shopId) cached else null
                    } else if (session != null) {
                        // A null session with a matching generation publishes nothing and leaves
                        // the generation unchanged.
                        PosStaffSession.mutableLoginSession.value = session
                        PosStaffSession.currentLoginSessionGeneration += 1L
                    }
                }
                return session
            }
            // Kind 9: writes the end event of a traced step with its elapsed time.
            9 -> {
                val trace = first as CoreFlowTrace
                val name = second as String
                val startNanos = value
                // Nanoseconds are divided by 1000000 to get whole milliseconds, e.g. start
                // 1000000000 and now 1250000000 give costMs=250.
                trace.event(name + ".end", "result=ok costMs=" + (System.nanoTime() - startNanos) / 1000000)
                return Unit
            }
            10 -> return refreshConnectivity()
            // Kind 11: returns true only when the stored and remote bindings name the same bound
            // device and a rebind cleanup is pending for the shop.
            11 -> {
                val activity = first as ActivationActivity
                val remote = second as DeviceRemoteInfo
                val shopId = value
                val current = DeviceBindingStore.load(activity)
                val noPendingCleanup = DeviceBindingStore.pendingRebindCleanupShops(activity, shopId).isEmpty()
                // Without a stored binding, or with no pending cleanup shops, the answer is false.
                if (current == null || noPendingCleanup) {
                    return false
                }
                val sn = current.sn
                // Both sides must be bound, and the stored id must be present and positive.
                if (current.bind != true || remote.bind != true) {
                    return false
                }
                val currentId = current.id ?: return false
                if (currentId <= 0L) {
                    return false
                }
                val remoteId = remote.id ?: return false
                // Serials compare after trimming, e.g. " A1 " matches "A1"; a blank stored serial
                // never matches.
                return currentId == remoteId && !sn.isBlank() && sn.trim() == remote.sn.trim()
            }
            // Kind 12: records unbind entries for devices whose serial is listed, then confirms
            // the stored entries for those serials.
            12 -> {
                val devices = first as List<CoreDeviceRuntimeInfo>
                val shopId = value
                val serials = second as List<*>
                // Devices not in the serial list are neither recorded nor confirmed.
                val removed = devices.filter { serials.contains(it.sn) }
                for (device in removed) {
                    CoreDeviceUnbindStore.record(DeviceMasterSwitchCoordinator.context, shopId, device)
                }
                // The store is re-read after recording, so entries written earlier for the same
                // serials are confirmed too.
                val stored = CoreDeviceUnbindStore.read(DeviceMasterSwitchCoordinator.context, shopId)
                val confirmed = stored.filterTo(ArrayList()) { serials.contains(it.getString("sn")) }
                CoreDeviceUnbindStore.confirm(DeviceMasterSwitchCoordinator.context, shopId, confirmed)
                return Unit
            }
            // Kind 14: runs a block only while the LAN transport stays running in the captured
            // generation.
            14 -> {
                val transport = first as LanSyncTransport
                val generation = value
                val block = second as () -> Any?
                val running = transport.running
                val transportGeneration = transport.transportGeneration
                // Checking before and after the block means a stop or restart during the block
                // still surfaces as IllegalStateException after the block has run.
                check(running.get() && transportGeneration.get() == generation) { "LAN transport generation changed" }
                block()
                check(transport.running.get() && transportGeneration.get() == generation) {
                    "LAN transport generation changed"
                }
                return Unit
            }
            // Kind 15: saves a dining queue ticket as an insert or an update.
            15 -> {
                val dao = first as DiningQueueDao
                val ticket = second as DiningQueueTicket
                val shopId = value
                // 插入冲突时只允许更新同店铺的号票
                if (dao.insertOrIgnore(ticket) == -1L) {
                    // A -1 result means insertOrIgnore skipped a row with the same id; the
                    // existing row must belong to this shop.
                    val existingShopId = dao.getShopIdById(ticket.id)
                    // A missing or foreign owner throws here, so a ticket of another shop is never
                    // updated.
                    require(existingShopId != null && existingShopId == shopId)
                    dao.update(ticket)
                }
                return Unit
            }
            // Kind 16: replaces all queue counters of a shop.
            16 -> {
                val dao = first as DiningQueueDao
                val shopId = value
                val counters = second as ArrayList<DiningQueueCounter>
                // Counters are reset first, so an empty list leaves the shop with only reset
                // counters.
                dao.resetCounters(shopId)
                for (counter in counters) {
                    dao.saveCounter(counter)
                }
                return Unit
            }
            // Kind 17: checks that an imported advertisement snapshot is fully stored and
            // published to memory.
            17 -> {
                val database = first as CoreRoomDatabase
                val snapshot = second as MasterDataSyncCodec.ImportedAdvertisementSnapshot
                val shopId = value
                val plans = snapshot.plans
                val materials = snapshot.materials
                val storedPlans = database.adPlanDao().getAll(shopId)
                val storedMaterials = database.adMaterialDao().getAll(shopId)
                // Imported and stored plans and materials are compared by id through
                // XLog.isDatabaseConsistent.
                if (XLog.isDatabaseConsistent(
                        plans,
                        materials,
                        storedPlans,
                        storedMaterials,
                        { it.id },
                        { it.id },
                    )
                ) {
                    // The memory cache is reloaded from the database only when it does not already
                    // match the snapshot.
                    if (!ADManagerUtil.isMemorySnapshotConsistent(shopId, plans, materials)) {
                        ADManagerUtil.refreshCache(database, shopId)
                    }
                    // A cache still inconsistent after the reload throws IllegalArgumentException
                    // with the expected counts.
                    require(ADManagerUtil.isMemorySnapshotConsistent(shopId, plans, materials)) {
                        "\u4e3b\u673a\u5e7f\u544a\u5feb\u7167\u672a\u5b8c\u6574\u53d1\u5e03\u5230\u5185\u5b58\u7f13\u5b58\uff1aplans=" +
                            plans.size + ", materials=" + materials.size
                    }
                    // The shop scope must also be unchanged before success is returned.
                    ShopDataScope.requireUnchanged(shopId)
                    return Unit
                }
                // An inconsistent database throws with expected and actual counts, e.g.
                // expectedPlans=3, actualPlans=2.
                throw IllegalArgumentException(
                    "\u4e3b\u673a\u5e7f\u544a\u5feb\u7167\u672a\u5b8c\u6574\u5199\u5165\uff1aexpectedPlans=" +
                        plans.size + ", actualPlans=" + storedPlans.size +
                        ", expectedMaterials=" + materials.size + ", actualMaterials=" + storedMaterials.size,
                )
            }
            else -> return PosApplicationLambda22(value, first, second, kind).invoke()
        }
    }
}
