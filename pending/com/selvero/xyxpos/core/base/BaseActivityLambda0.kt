/*
 * Bundles many small deferred actions into one callable type, where the integer kind chosen at
 * construction picks the branch that invoke runs and casts the two captured values to the types
 * that branch expects. The branches cover touch dispatch, shop-scope checks around loads and
 * writes, deleting local desk and package rows that a remote snapshot no longer lists, and single
 * goods or package deletes that are logged and counted. They also cover key-value rows for
 * confirmed mutation plans, order sync markers and payment creation attempts, staff account
 * snapshot publication, and calls run under a lock. A kind outside 0 to 27 falls to the last
 * branch, which validates a scope token on a Logger.Builder.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.sync.encode
import android.view.MotionEvent
import com.selvero.xyxpos.core.data.desk.AndroidPaint
import androidx.core.os.HandlerCompat
import androidx.room.util.CursorUtil
import androidx.tracing.Trace
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRecordSnapshot
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskSnapshotWriter
import com.selvero.xyxpos.core.data.desk.DeskSnapshotWriterLambda3
import com.selvero.xyxpos.core.data.goods.GoodsAggregateSnapshotWriter
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInfoManagerLambda55
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.handover.HandoverRecoveryRecord
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.order.BackendOpenOrderRecoveryCoordinator
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.ConfirmedMutationCallback
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarker
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.payment.PaymentCreationAttemptRecord
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentDecisionType
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldStatus
import com.selvero.xyxpos.core.data.payment.RoomPaymentCreationIntentPersistence
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManagerLambda3
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtilLambda0
import com.selvero.xyxpos.core.util.DeskOpeningAction
import com.hjq.toast.ToastParams
import com.selvero.xyxpos.core.data.payment.Toaster
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody

/**
 * Shared action object; [kind] selects which of the captured actions [invoke] runs
 * with the two captured values [arg0] and [arg1].
 */
class BaseActivityLambda0 : () -> Any? {

    /**
     * Branch selector read by invoke; the three-argument overload taking a paint fixes it to 3,
     * the general constructor accepts any value.
     */
    val kind: Int
    /**
     * Meaning and runtime type of arg0 and arg1 depend entirely on kind; a wrong pairing surfaces
     * as a ClassCastException only when invoke runs.
     */
    val arg0: Any?
    val arg1: Any?

    // The paint is not captured; this overload always builds the desk grouping action.
    constructor(paint: AndroidPaint?, item: Any?, groups: LinkedHashMap<*, *>?) {
        this.kind = 3
        this.arg0 = item
        this.arg1 = groups
    }

    /**
     * General form: the kind sits between the two captured values, so callers pass first value,
     * kind, second value in that order.
     */
    constructor(first: Any?, kind: Int, second: Any?) {
        this.kind = kind
        this.arg0 = first
        this.arg1 = second
    }

    /**
     * Returns Unit for side-effect-only branches, and a value (Boolean, loaded result, decoded
     * record or null) for the branches that compute one.
     */
    override operator fun invoke(): Any? {
        return when (kind) {
            0 -> { BaseActivity.dispatchTouch(this.arg0 as BaseActivity, this.arg1 as MotionEvent) }
            // The scope check runs first, so the snapshot is handed back only when the captured
            // token still matches the current shop scope.
            1 -> { ShopDataScope.requireUnchanged(this.arg0 as ShopDataScopeToken); this.arg1 as ShopBusinessTimeRecordSnapshot }
            2 -> { val rows = this.arg0 as DeskSnapshotWriter.Rows
                val paint = this.arg1 as AndroidPaint
                // Any local desk whose id is missing from the remote rows is deleted, e.g. remote
                // ids {1, 2} against local rows {1, 2, 5} queues a delete for row 5 only.
                val remoteIds = rows.values.mapNotNull { AndroidPaint.rawId(it) }.toSet()
                val dao = (paint.internalPaint as CoreRoomDatabase).deskInfoDao()
                val shopId = (paint.internalShader as ShopDataScopeToken).shopId
                dao.getAll(shopId)
                    .filterNot { it.id in remoteIds }
                    .forEach { paint.step_2("delete desk row=" + JSON.toJSONString(it), DeskSnapshotWriterLambda3(paint, it, 0)) }
                Unit }
            3 -> { val item = this.arg0
                @Suppress("UNCHECKED_CAST")
                val groups = this.arg1 as LinkedHashMap<Long, DeskSnapshotWriter.DeskGroup>
                // Rows with no id, or with an id of zero or less, stop the grouping with an error
                // instead of being grouped under a bogus key.
                val id = AndroidPaint.rawId(item)?.takeIf { it > 0L } ?: error("餐桌快照缺少有效主键")
                // Items sharing an id land in one group, e.g. two desk rows with id 9 both go to
                // group 9; the LinkedHashMap keeps groups in first-seen order.
                groups
                    .getOrPut(id) { DeskSnapshotWriter.DeskGroup() }
                    .desks.add(item)
                Unit }
            4 -> { val rows = this.arg0 as GoodsAggregateSnapshotWriter.Rows
                val params = this.arg1 as ToastParams
                // Same reconciliation as the desk branch but for goods packages: each stored
                // package absent from the remote rows gets a kind 5 delete step.
                val remoteIds = rows.values.mapNotNull { ToastParams.rawId(it) }.toSet()
                val dao = (params.text as CoreRoomDatabase).goodsPackageDao()
                val shopId = (params.style as ShopDataScopeToken).shopId
                dao.getAll(shopId)
                    .filterNot { it.id in remoteIds }
                    .forEach { stale -> params.step("delete packageId=" + stale.id, BaseActivityLambda0(params, 5, stale)) }
                Unit }
            5 -> { val params = this.arg0 as ToastParams
                val entity = this.arg1 as GoodsPackageEntity
                val packageId = entity.id
                val batchNo = params.interceptor as String
                // The token is captured before the id check, and the same token is passed to both
                // the cache mutation and the delete action.
                val token = ShopDataScope.captureToken()
                require(packageId > 0L) { "单套餐删除缺少有效 dataId" }
                val shopId = token.shopId
                val database = CoreDatabaseManager.database
                val affected = Ref.IntRef()
                CoreLogger.i("RealDataPushApply",
                    "stage=single_package_delete_begin batchNo=$batchNo shopId=$shopId packageId=$packageId")
                // The actual delete runs inside withCacheMutation and reports its row count
                // through the shared IntRef, which is read only after this call returns.
                GoodsInfoManager.withCacheMutation(token,
                    GoodsInfoManagerLambda55(0, packageId, shopId, database, token, affected))
                val affectedRows = affected.element
                val changed = affectedRows > 0
                CoreLogger.i("RealDataPushApply",
                    "stage=single_package_delete_complete batchNo=$batchNo shopId=$shopId packageId=$packageId changed=$changed affectedRows=$affectedRows")
                // duration is used as a running total of deleted rows across every delete step
                // applied with these params.
                params.duration += affected.element
                (params.strategy as ArrayList<Any?>).addAll(emptyList())
                Unit }
            6 -> { val params = this.arg0 as ToastParams
                val entity = this.arg1 as GoodsInfoEntity
                val dao = (params.text as CoreRoomDatabase).assPackageGoodsDao()
                val referencedId = entity.id
                // A goods row may be deleted only when no package still references it; otherwise
                // the require fails before anything is logged or removed.
                require(dao.getByGoodsIds((params.style as ShopDataScopeToken).shopId, listOf(referencedId)).isEmpty()) { "保留的套餐仍引用菜品 id=$referencedId" }
                val goodsId = entity.id
                val batchNo = params.interceptor as String
                val token = ShopDataScope.captureToken()
                require(goodsId > 0L) { "单菜品删除缺少有效 dataId" }
                val shopId = token.shopId
                val database = CoreDatabaseManager.database
                val affected = Ref.IntRef()
                CoreLogger.i("RealDataPushApply",
                    "stage=single_goods_delete_begin batchNo=$batchNo shopId=$shopId goodsId=$goodsId")
                GoodsInfoManager.withCacheMutation(token,
                    GoodsInfoManagerLambda55(1, goodsId, shopId, database, token, affected))
                val affectedRows = affected.element
                val changed = affectedRows > 0
                CoreLogger.i("RealDataPushApply",
                    "stage=single_goods_delete_complete batchNo=$batchNo shopId=$shopId goodsId=$goodsId changed=$changed affectedRows=$affectedRows")
                params.duration += affected.element
                (params.strategy as ArrayList<Any?>).addAll(emptyList())
                Unit }
            // Logs the cleanup failure with the encoded record and swallows it, so a completed
            // handover is not reported as failed.
            7 -> { CoreLogger.e("mHandover", "交班已完成，待办清理失败 record=" + CursorUtil.encode(this.arg0 as HandoverRecoveryRecord), this.arg1 as Exception)
                Unit }
            // The action runs before the master check, so its effects happen even when the master
            // requirement then fails.
            8 -> { (this.arg0 as DeskOpeningAction).invoke(); ShiftBusinessCommands.requireMaster(this.arg1 as ShopDataScopeToken); Unit }
            9 -> { (this.arg0 as ShopInfoManagerLambda3).invoke(); ShiftBusinessCommands.requireMaster(this.arg1 as ShopDataScopeToken); Unit }
            // The source must still be current before it is published; the stored pair may be
            // null.
            10 -> { (this.arg0 as BackendOrderRecoverySource).requireCurrent()
                BackendOpenOrderRecoveryCoordinator.recoveredStartupSource.set(this.arg1 as Pair<*, *>?)
                Unit }
            11 -> { val database = this.arg0 as CoreRoomDatabase
                val plan = this.arg1 as JSONObject
                // insertOrReplace keyed by planKey means storing a plan with the same key again
                // overwrites the earlier JSON.
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(ConfirmedLocalMutation.planKey(plan), plan.toJSONString()),
                )
                Unit }
            // fastjson getBooleanValue yields false when the flag is absent, so a plan without
            // publishLocalProjection passes false.
            12 -> { (this.arg0 as ConfirmedMutationCallback).invoke((this.arg1 as JSONObject).getBooleanValue("publishLocalProjection"))
                Unit }
            13 -> { val publishLocalProjection = this.arg0 as ConfirmedMutationCallback
                val value = (this.arg1 as CoreKeyValueEntity).value
                // A null stored value or a missing array both end as an empty list; a non-numeric
                // entry makes toLong throw.
                val deskOrderIds = value
                    ?.let { JSON.parseObject(it).getJSONArray("settlementDeskOrderIds") }
                    ?.map { it.toString().toLong() }
                // Duplicate ids are dropped while first-seen order is kept, e.g. [4, 4, 7] becomes
                // [4, 7].
                publishLocalProjection.invoke((deskOrderIds ?: emptyList()).plus(emptyList<Long>()).distinct())
                Unit }
            14 -> { val token = this.arg0 as ShopDataScopeToken
                val loader = this.arg1 as OrderUtilLambda0
                // The scope token is checked both before and after the load, so a result is
                // returned only when both checks pass around it.
                ShopDataScope.requireUnchanged(token)
                val result = loader.invoke()
                ShopDataScope.requireUnchanged(token)
                result }
            15 -> { val repository = this.arg0 as LocalTableOrderRepository
                val bundle = this.arg1 as OrderSyncBundle
                // Closed desk records are inserted before the current desk context is saved.
                repository.deskRecordDao.insertAll(bundle.closedDeskRecords)
                val deskRecord = bundle.deskRecord
                // Returns Unit when a desk record was saved and null when the bundle had none,
                // letting the caller tell the two apart.
                if (deskRecord != null) {
                    repository.deskRecordDao.saveOrderContext(deskRecord)
                    Unit
                } else {
                    null
                } }
            16 -> { val builder = this.arg0 as Logger.Builder
                val function = this.arg1 as Function0<*>
                (builder.tag as ReentrantLock).withLock { function.invoke() } }
            17 -> { val task = this.arg1 as FutureTask<*>
                try {
                    // Blocks until the task finishes; an ExecutionException is unwrapped so the
                    // task's own exception propagates, and a null cause makes requireNotNull throw
                    // instead.
                    task.get()
                } catch (e: ExecutionException) {
                    throw requireNotNull(e.cause)
                }
                Unit }
            18 -> { val pairs = this.arg0 as ArrayList<*>
                val builder = this.arg1 as MultipartBody.Builder
                var changed = false
                for (item in pairs) {
                    val pair = item as Pair<*, *>
                    val expected = pair.first as OrderAuditRequestSnapshotEntity
                    val replacement = pair.second as OrderAuditRequestSnapshotEntity
                    // Compare-and-set per pair: the replacement is upserted only when the stored
                    // row, deleted ones included, still equals the expected snapshot.
                    if (builder.getIncludingDeleted(expected.detailId, expected.shopId) == expected) {
                        builder.upsert(replacement)
                        changed = true
                    }
                }
                // True when at least one pair was replaced, false when every stored row had
                // already diverged or the list was empty.
                changed }
            // False whenever either id is null; otherwise true only when the order exists for that
            // shop.
            19 -> { val orderId = this.arg0 as Long?
                val shopId = this.arg1 as Long?
                orderId != null && shopId != null &&
                    CoreDatabaseManager.database.orderInfoDao().getByIdForShop(orderId, shopId) != null }
            20 -> { val database = this.arg0 as CoreRoomDatabase
                val marker = this.arg1 as OrderSyncRequiredMarker
                // Removes the marker only if its stored revision matches, and reports success only
                // when exactly one row was deleted, so a newer revision survives.
                database.coreKeyValueDao().deleteByKeyAndValue(
                    OrderSyncRequiredMarkerStore.markerKey(marker.shopId, marker.orderId),
                    marker.revision.toString(),
                ) == 1 }
            // Cleanup failures are logged and swallowed so a new payment creation request is not
            // blocked.
            21 -> { CoreLogger.e("PaymentCreation", "终态清理失败，不阻塞新请求 record=" + (this.arg0 as PaymentCreationAttemptRecord), this.arg1 as Exception)
                Unit }
            22 -> {
                val persistence = this.arg0 as RoomPaymentCreationIntentPersistence
                val record = this.arg1 as PaymentCreationAttemptRecord
                val dao = persistence.database.coreKeyValueDao()
                val key = RoomPaymentCreationIntentPersistence.recordKey(record)
                // An attempt key may be written only once; a second create with the same key fails
                // the check before any row is written.
                check(dao.getByKey(key) == null) { "支付创建 attemptId 已存在" }
                val createdAt = System.currentTimeMillis()
                // Three rows share one timestamp: the encoded record under its key, plus an
                // operation pointer and a pending pointer that both store that record key.
                dao.insertOrReplaceAll(
                    listOf(
                    CoreKeyValueEntity(createdAt, key, Trace.encode(record)),
                    CoreKeyValueEntity(
                        createdAt,
                        "payment.creation.operation.v1." + record.operation.requestFingerprint,
                        key),
                    CoreKeyValueEntity(
                        createdAt,
                        RoomPaymentCreationIntentPersistence.pendingKey(record),
                        key)
                )
                )
                Unit
            }
            23 -> {
                val persistence = this.arg0 as RoomPaymentCreationIntentPersistence
                @Suppress("UNCHECKED_CAST")
                val updates = this.arg1 as List<PaymentCreationAttemptRecord>
                val dao = persistence.database.coreKeyValueDao()
                val updatesByKey = updates.associateBy { RoomPaymentCreationIntentPersistence.recordKey(it) }
                // Two updates mapping to the same record key collapse to one map entry, e.g. 2
                // updates but 1 key, and the check fails the whole batch.
                check(updatesByKey.size == updates.size) { "支付创建批量更新包含重复记录" }
                val currentRows = dao.getByKeys(updatesByKey.keys.toList())
                    .associateBy { it.key }

                // Every update must have a stored record, or the batch fails; deleted records are
                // skipped rather than rewritten.
                val mergedRecords = updatesByKey.entries.mapNotNull { (key, incoming) ->
                    val current = currentRows[key]?.value?.let { Trace.decode_2(it) }
                        ?: error("支付创建记录不存在")
                    if (current.isDeleted) return@mapNotNull null
                    // Toaster.transition decides the merged intent from current and incoming; a
                    // CONFLICT decision aborts the batch.
                    val decision = Toaster.transition(current.intent, incoming.intent)
                    check(
                        decision.type != PaymentCreationIntentDecisionType.CONFLICT) {
                        "支付创建批量状态迁移冲突：${decision.conflictReason}"
                    }
                    val intent = decision.intent
                    // The remote payment is kept only while the merged intent carries a remote
                    // payment id, preferring the incoming value and falling back to the stored
                    // one.
                    incoming.copy(
                        intent = intent,
                        remotePayment = if (intent.remotePaymentId != null) incoming.remotePayment ?: current.remotePayment else null)
                }
                // Each record with a remote payment id gets an index key built from shop id and
                // payment id that points back to its record key.
                val remoteIndexRows = mergedRecords.mapNotNull { record ->
                    val paymentId = record.intent.remotePaymentId ?: return@mapNotNull null
                    Triple(
                        "payment.creation.remote.v1.${record.intent.shopId}.$paymentId",
                        RoomPaymentCreationIntentPersistence.recordKey(record),
                        record)
                }
                val remoteByKey = if (remoteIndexRows.isEmpty()) emptyMap() else dao.getByKeys(
                    remoteIndexRows.map { it.first }
                ).associateBy { it.key }
                val remoteIndexEntities = remoteIndexRows.map { (remoteKey, operationKey, _) ->
                    val existing = remoteByKey[remoteKey]?.value
                    // A remote payment id may point to only one local attempt; an existing index
                    // row for another record key fails the batch before anything is written.
                    check(existing == null || existing == operationKey) {
                        "远端支付 ID 已绑定其它本地支付尝试"
                    }
                    CoreKeyValueEntity(remoteKey, operationKey)
                }
                // Merged records and remote index rows are written together in one
                // insertOrReplaceAll call.
                dao.insertOrReplaceAll(
                    mergedRecords.map { record -> CoreKeyValueEntity(RoomPaymentCreationIntentPersistence.recordKey(record), Trace.encode(record)) }
                        + remoteIndexEntities
                )
                // Pending pointers are dropped only for records in a terminal state without an
                // active risk hold, so held or unfinished attempts stay pending.
                val pendingKeys = mergedRecords
                    .filter { it.intent.state in RoomPaymentCreationIntentPersistence.TERMINAL_STATES && it.riskHoldStatus != PaymentCreationRiskHoldStatus.ACTIVE }
                    .map { RoomPaymentCreationIntentPersistence.pendingKey(it) }
                if (pendingKeys.isNotEmpty()) {
                    dao.deleteByKeys(pendingKeys)
                }
                Unit
            }
            24 -> { val persistence = this.arg0 as RoomPaymentCreationIntentPersistence
                val localOperationId = this.arg1 as String
                val dao = persistence.database.coreKeyValueDao()
                // Looks up the operation pointer by local operation id; no pointer returns null.
                val recordKey = dao.getByKey(
                    "payment.creation.operation.v1.$localOperationId",
                )?.value ?: return null
                // A pointer whose record row is missing is an error, not an empty result.
                val stored = dao.getByKey(recordKey)?.value
                    ?: error("支付创建活动指针缺少记录")
                // A record marked deleted is reported as null, the same as an absent one.
                Trace.decode_2(stored).takeUnless { it.isDeleted } }
            25 -> { @Suppress("UNCHECKED_CAST")
                val latestAccounts = this.arg0 as ArrayList<PosStaffAccount>
                val token = this.arg1 as ShopDataScopeToken
                // Reading, comparing and publishing the snapshot all happen under the repository
                // lock, so the publish is based on the snapshot just read.
                synchronized(PosRolePermissionRepository.lock) {
                    val snapshot = PosRolePermissionRepository.mutableSnapshot.value
                    val latest = latestAccounts.associateBy { it.id }
                    // Publishes only on a change, e.g. same token with an unchanged account map
                    // publishes nothing.
                    if (snapshot.token != token || snapshot.accountsById != latest) {
                        // With the same token roles and confirmed role ids are kept; a different
                        // token resets them to an empty map and null.
                        PosRolePermissionRepository.publish(snapshot.copy(
                            token = token,
                            accountsById = latest,
                            roles = if (snapshot.token == token) snapshot.roles else emptyMap(),
                            confirmedRoleIds = if (snapshot.token == token) snapshot.confirmedRoleIds else null,
                        ))
                    }
                }
                Unit }
            26 -> { @Suppress("UNCHECKED_CAST")
                val activeIds = this.arg0 as Set<Long>
                val token = this.arg1 as ShopDataScopeToken
                val shopId = token.shopId
                val dao = CoreDatabaseManager.database.coreKeyValueDao()
                // Every active id must be positive or the whole cleanup is rejected before any
                // delete.
                require(activeIds.all { it > 0L })
                // Keys to keep are prefix plus each id plus the list key itself, e.g. ids {3, 1}
                // keep the rows for 3 and 1 and the list row.
                val activeKeys = activeIds.mapTo(HashSet()) {
                    HandlerCompat.prefix(shopId) + it
                }.apply {
                        add(HandlerCompat.listKey(shopId))
                    }
                // Any row under the shop prefix that is not in the keep set is deleted.
                val staleRows = dao.getByKeyPrefix(HandlerCompat.prefix(shopId))
                    .filterNot { it.key in activeKeys }
                staleRows.forEach { dao.deleteByKey(it.key) }
                val normalized = JSON.toJSONString(activeIds.sorted())
                // The index is stored as sorted JSON, e.g. {3, 1} becomes [1,3], so an equal set
                // compares equal and skips the rewrite.
                val indexUnchanged = dao.getByKey(HandlerCompat.listKey(shopId))?.value == normalized
                if (!indexUnchanged) {
                    dao.insertOrReplace(CoreKeyValueEntity(HandlerCompat.listKey(shopId), normalized))
                }
                // Publication is marked only when a stale row was removed or the index was
                // rewritten.
                if (staleRows.isNotEmpty() || !indexUnchanged) HandlerCompat.markPublication(token)
                Unit }
            27 -> { val builder = this.arg0 as Logger.Builder
                val function = this.arg1 as Function0<*>
                (builder.printer as Function0<*>).invoke()
                function.invoke() }
            else -> { (this.arg0 as Logger.Builder).validateScope(this.arg1 as ShopDataScopeToken); Unit }
        }
    }
}
