/*
 * Bundles many small deferred actions into one no-argument function whose invoke switches on id,
 * and each branch casts the five captured slots p0 to p4 to the types it needs. The branches
 * include Room transaction bodies that commit and then end the transaction while raising a shared
 * finished flag. Others handle guarded key-value publication records, inventory and outbox
 * updates, replica revision bookkeeping, payment session phase changes and a few Compose state
 * handlers. The secondary constructors reorder their arguments into the slot layout a branch reads
 * and fix its id, so a value's slot must match the casts in that branch. Most data branches check
 * the captured ShopDataScopeToken before or after their work, so a changed shop binding stops them
 * with an exception.
 */
package com.selvero.xyxpos.core.log

import com.selvero.xyxpos.core.network.blockingGetNetwork

import android.content.Context
import androidx.compose.animation.core.`MutatorMutex$mutate$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.fastjson.JSON
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.ad.ui.AdBannerContentLambda1
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportItem
import com.selvero.xyxpos.core.data.goods.GoodsInventoryStockStrategy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateType
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsManageRepository
import com.selvero.xyxpos.core.data.goods.GoodsStandaloneSnapshotWriter
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedSyncPayload
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import com.selvero.xyxpos.core.data.member.MemberRechargeSyncPayload
import com.selvero.xyxpos.core.data.order.BackendOrderRecoveryIdentity
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.order.OfflineMutationRequestQueue
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderReplicaMemoryProjection
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitAuthorization
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionPhase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionSnapshot
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.realdata.RealDataApplyResult
import com.selvero.xyxpos.core.data.realdata.RealDataFetchResult
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManagerLambda47
import com.selvero.xyxpos.core.data.shop.ShopSettingSnapshotWriter
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStoreLambda7
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridgeLoadRuntimeDevicesDevices1
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.network.CoreConnectivityMonitorLambda13
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.core.util.OrderUtilLambda5
import com.selvero.xyxpos.ordersystem.device.DeviceRuntimeSnapshotRepositoryLoad3
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSyncLambda3
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRuntimeReadContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda77
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda98
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceDispatchBusinessMessage7Lambda0
import com.selvero.xyxpos.sync.recovery.SnapshotDeliveryCleanupSchedule3Lambda
import com.hjq.permissions.`RequestPermissionLogicPresenter$1$$ExternalSyntheticLambda0`
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.MultipartBody
import org.json.JSONObject

/**
 * A no-argument function whose body is selected by [id]; [p0] to [p4] hold the captured values.
 * Kind 14 is not repeated here: it stands in CoreFlowTraceLambda1 (src/main).
 */
class CoreFlowTraceLambda1SpareBranches(
    val p0: Any?,
    val p1: Any?,
    val p2: Any?,
    val p3: Any?,
    val p4: Any?,
    val id: Int,
) : Function0<Any?> {
    /**
     * Builds kind 8: the identity goes into p3 and the event-key ref into p2, which is the order
     * branch 8 casts them in.
     */
    constructor(
        database: CoreRoomDatabase,
        dao: CoreKeyValueDao,
        identity: MasterBusinessHandoffIdentity,
        ref: Ref.ObjectRef<*>,
        list: ArrayList<*>
    ) : this(database, dao, ref, identity, list, 8)

    /**
     * Builds kind 25. The targets go into p0, the token into p1, the database into p2, the
     * transaction id into p3 and the source serial into p4.
     */
    constructor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        transactionId: String,
        sourceSn: String,
        targetSns: List<*>
    ) : this(targetSns, token, database, transactionId, sourceSn, 25)

    /**
     * Builds kind 15. The entry goes into p1, the decoder into p2 and the setting key into p3,
     * matching the casts in branch 15.
     */
    constructor(
        writer: ShopSettingSnapshotWriter,
        key: String,
        entry: Map.Entry<*, *>,
        function: Function1<*, *>,
        value: Any?
    ) : this(writer, entry, function, key, value, 15)

    /**
     * Builds kind 26. The update callback goes into p1, the connection option into p2, the current
     * name into p3 and the default name into p4.
     */
    constructor(
        state: PrinterConfigDialogUiState,
        currentName: String,
        updateState: Function1<*, *>,
        defaultName: String,
        option: PrinterConnectionMethodOption
    ) : this(state, updateState, option, currentName, defaultName, 26)

    /**
     * Because its first parameter is typed String, Kotlin overload resolution picks this
     * constructor over the primary one when a call passes a String first. The string is then moved
     * into p3, and the other values keep their slots.
     */
    constructor(
        p3: String,
        p0: Any?,
        p1: Any?,
        p2: Any?,
        p4: Any?,
        id: Int
    ) : this(p0, p1, p2, p3, p4, id)

    /**
     * Builds kind 2. The parameters are declared with p4 before p3, so the delete callback lands
     * in p4 and the table name in p3.
     */
    constructor(
        p0: Function1<*, *>,
        p1: Function1<*, *>,
        p2: Any?,
        p4: Function1<*, *>,
        p3: String
    ) : this(p0, p1, p2, p3, p4, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (id) {
        0 -> {
            // Returns Unit after emitting, so callers that expect a value see Unit rather than
            // anything from the trace.
            CoreFlowTrace.emitTiming(
                p0 as CoreFlowTrace.Timing,
                p1 as CoreFlowTrace,
                p2 as Ref.ObjectRef<String?>,
                p3 as String,
                p4 as String
            )
            Unit
        }

        1 -> {
            val binding = p3 as String
            val operation = p0 as Function0<*>
            val block = p1 as Function0<*>
            val database = p2 as CoreRoomDatabase
            val finished = p4 as Ref.BooleanRef
            // The enter event is only written when CoreErrorLogStore.current() is non-null. The
            // transaction work below runs either way.
            CoreErrorLogStore.current()?.event("db.binding.enter", binding)
            try {
                // The operation runs both before and after the block, so its check covers both
                // sides of the transactional work. If either call throws, setTransactionSuccessful
                // is never reached.
                operation()
                val result = CoreErrorLogStore.sync("db.transaction.block", binding, block)
                operation()
                // The transaction is only marked successful once both operation calls and the
                // block have returned. The block's result is returned as the branch's value.
                database.setTransactionSuccessful()
                result
            } finally {
                // This is set in finally, so the flag is raised whether the body returns or
                // throws. The finish step is then logged through CoreErrorLogStore.sync.
                finished.element = true
                CoreErrorLogStore.sync(
                    "db.transaction.finish",
                    binding,
                    ShopInfoManagerLambda47(database, 4)
                )
            }
        }

        2 -> {
            val isReferenced = p0 as Function1<Any?, Boolean>
            val idOf = p1 as Function1<Any?, Any?>
            val item = p2
            val delete = p4 as Function1<Any?, Any?>
            val table = p3 as String
            // idOf runs twice, once for the check and once for the message, so it must give the
            // same id for the same item.
            if (isReferenced(idOf(item))) {
                throw IllegalArgumentException(
                    "餐桌仍引用待删除资料 table=$table id=${idOf(item)}"
                )
            }
            // Deletion happens only when the id is unreferenced. The branch then returns 1 as the
            // count of removed items.
            delete(item)
            1
        }
        3 -> {
            val database = p0 as CoreRoomDatabase
            val shopScope = p1 as ShopDataScopeToken
            val row = p2 as GoodsInventoryReportItem
            val targetType = p3 as GoodsInventoryTargetType
            val availableCount = p4 as BigDecimal
            val targetId = row.targetId
            val currentShopId = shopScope.shopId
            // The shop binding is checked before any DAO read, so a row is never looked up under a
            // shop that has already changed.
            ShopDataScope.requireUnchanged(shopScope)
            // Each target type reads its own table, scoped by the current shop id. A row that is
            // not found gives a null dept id.
            val currentDeptId = when (targetType) {
                GoodsInventoryTargetType.GOODS -> database.goodsInfoDao().getById(targetId, currentShopId)?.deptId
                GoodsInventoryTargetType.SPECIFICATION -> database.assGoodsSpecificationDao().getById(targetId, currentShopId)?.deptId
                GoodsInventoryTargetType.INGREDIENT -> database.goodsIngredientDao().getById(targetId, currentShopId)?.deptId
                GoodsInventoryTargetType.PACKAGE -> database.goodsPackageDao().getById(targetId, currentShopId)?.deptId
            }
            // This throws IllegalArgumentException when the target is missing (null dept) or
            // belongs to another dept, so nothing is sent for a foreign row.
            require(currentDeptId == currentShopId) {
                "库存目标不属于当前店铺：type=$targetType, id=$targetId, expected=$currentShopId, actual=$currentDeptId"
            }
            val request = GoodsInventoryUpdateRequest(
                deptId = currentShopId,
                targetId = targetId,
                type = when (targetType) {
                    GoodsInventoryTargetType.GOODS -> GoodsInventoryUpdateType.GOODS
                    GoodsInventoryTargetType.SPECIFICATION -> GoodsInventoryUpdateType.SPECIFICATION
                    GoodsInventoryTargetType.INGREDIENT -> GoodsInventoryUpdateType.INGREDIENT
                    GoodsInventoryTargetType.PACKAGE -> GoodsInventoryUpdateType.PACKAGE
                },
                salesStockType = if (availableCount.signum() < 0) {
                    GoodsInventoryStockStrategy.UNLIMITED
                } else {
                    GoodsInventoryStockStrategy.NORMAL
                },
                availableCount = availableCount.takeIf { it >= BigDecimal.ZERO }
            )
            try {
                // Runs on the io scheduler but blocks this thread for the result. use closes the
                // response body after reading it as a string.
                GoodsManageRepository.apiService.setInventory(request)
                    .subscribeOn(Schedulers.io())
                    .blockingGetNetwork()
                    .use { it.string() }
                    .also { ShopDataScope.requireUnchanged(shopScope) }
                    .requireBooleanSuccess()
            } catch (error: Exception) {
                // Cancellation is rethrown without logging. Every other failure is logged with the
                // full request and then rethrown, so the caller still sees it.
                if (error is CancellationException) throw error
                CoreLogger.e("GoodsInv", "库存上报失败 request=$request", error)
                throw error
            }
            Unit
        }
        4 -> {
            val snapshotWriter = p0 as GoodsStandaloneSnapshotWriter
            val insertedGoods = p1 as ArrayList<*>
            val resolveGoodsId = p2 as AdBannerContentLambda1
            val currentShopId = p3 as String
            val goodsFlavorId = p4 as Function1<*, *>
            // The writer's own database runs the transaction, so all inserts for the given shop
            // commit or roll back together.
            snapshotWriter.database.runInTransaction(
                `RequestPermissionLogicPresenter$1$$ExternalSyntheticLambda0`(
                    insertedGoods,
                    resolveGoodsId,
                    snapshotWriter,
                    currentShopId,
                    goodsFlavorId,
                    1
                )
            )
            Unit
        }
        5 -> {
            val shopScope = p0 as ShopDataScopeToken
            val status = p1 as GoodsStatusChangedSyncPayload
            val database = p2 as CoreRoomDatabase
            val commandKey = p3 as String
            val publish = p4 as OrderSyncTaskServiceDispatchBusinessMessage7Lambda0
            val storeId = shopScope.shopId
            // There is one publication record per store and trigger. A later command for the same
            // trigger overwrites its value.
            val key = "goods_status_publication:$storeId:${status.trigger}"
            val value = database.coreKeyValueDao().getByKey(key)?.value
            // This proceeds only when the stored value is this command's key. A missing record, or
            // one replaced by another command, returns false and touches nothing.
            if (value != commandKey) {
                false
            } else {
                // all stops at the first mismatch. An empty item list counts as current, so the
                // status is then published.
                val currentPublished = status.items.all { item ->
                    val tableName = item.targetType.tableName
                    val cursor = database.openHelper.readableDatabase.query(
                        "SELECT status FROM `$tableName` WHERE id=? AND dept_id=?",
                        arrayOf(item.targetId, storeId)
                    )
                    cursor.use {
                        // A missing row fails moveToFirst and counts as not current. A status
                        // column value that is not 0 is read as enabled. For example, status 1
                        // with enabled true matches.
                        it.moveToFirst() && (it.getInt(0) != 0) == item.enabled
                    }
                }
                if (!currentPublished) {
                    // When the database no longer shows the announced states, the record is
                    // removed without publishing. deleteByKeyAndValue only removes it while it
                    // still holds this command key.
                    database.coreKeyValueDao().deleteByKeyAndValue(key, commandKey)
                    false
                } else {
                    // The record is deleted only after publish returns, so a failed publish leaves
                    // the record for a later attempt.
                    publish.invoke(database)
                    database.coreKeyValueDao().deleteByKeyAndValue(key, commandKey)
                    true
                }
            }
        }
        6 -> {
            val shopScope = p0 as ShopDataScopeToken
            val recharge = p1 as MemberRechargeSyncPayload
            val database = p2 as CoreRoomDatabase
            val commandKey = p3 as String
            val publish = p4 as OrderSyncTaskServiceDispatchBusinessMessage7Lambda0
            val requestId = recharge.id
            // The key is scoped by shop id and recharge id, so each recharge request has its own
            // single publication record.
            val key = "member_recharge_publication:${shopScope.shopId}:$requestId"
            val value = database.coreKeyValueDao().getByKey(key)?.value
            if (value != commandKey) {
                false
            } else {
                // No state recheck is done here. Matching the stored command key is the only
                // condition before publishing and removing the record.
                publish.invoke(database)
                database.coreKeyValueDao().deleteByKeyAndValue(key, commandKey)
                true
            }
        }
        7 -> {
            val repository = p0 as LocalTableOrderRepository
            val scope = p1 as ShopDataScopeToken
            val bundle = p2 as OrderSyncBundle
            val authority = p3 as GoodsInventoryWriteAuthority.ServingMaster
            val commitIsCurrent = p4 as OrderSyncTaskServiceLambda98
            val database = repository.database
            val subsumedKeys = ArrayList<Any>()
            for (receipt in bundle.mutationReceipts) {
                // A pending presentation can never be handed off here; any captured entry fails the cast.
                if (OrderCommandPresentationCapture.pending[
                        OrderCommandPresentationCapture.Key.Identity(database, scope, receipt.result.commandId)
                    ] != null
                ) {
                    throw ClassCastException()
                }
            }
            val distinctKeys = subsumedKeys.distinct()
            val beforeIterator = distinctKeys.iterator()
            if (beforeIterator.hasNext()) {
                beforeIterator.next()
                throw ClassCastException()
            }
            val storageEmpty = distinctKeys.isEmpty()
            // The published binding is checked, and the commit-currency callback is checked both
            // before and after the stored revision is read. This way a master change during that
            // read stops the write.
            ShopDataScope.requirePublishedBinding(scope)
            if (!(commitIsCurrent.invoke() as Boolean)) {
                throw IllegalStateException("订单缓存的主机来源已变化")
            }
            // A null order id throws. The id must also parse as a Long.
            val orderId = requireNotNull(bundle.order.id).toLong()
            val deptId = bundle.order.deptId
            // The order's dept, the scope's shop and the serving master's shop must all be the
            // same non-null shop.
            require(deptId != null && deptId == scope.shopId && authority.shopId == scope.shopId)
            val key = OrderReplicaMemoryProjection.Key(orderId, scope)
            // A missing revision counts as 0. Negative revisions are refused with
            // IllegalArgumentException.
            val revision = bundle.order.revision ?: 0
            require(revision >= 0)
            // The in-memory version is only trusted when it came from the same serving authority.
            // Otherwise the received revision from storage is used, or 0 if there is none.
            val knownVersion = synchronized(OrderReplicaMemoryProjection) {
                OrderReplicaMemoryProjection.versions[database]?.get(key)
                    ?.takeIf { it.authority == authority }
            }
            val storedRevision = knownVersion?.revision
                ?: (WindowCompat.receivedRevision(database, scope, orderId, authority) ?: 0)
            if (!(commitIsCurrent.invoke() as Boolean)) {
                throw IllegalStateException("订单缓存的主机来源已变化")
            }
            val accepted = synchronized(OrderReplicaMemoryProjection) {
                val entryMap = OrderReplicaMemoryProjection.entries.getOrPut(database) { LinkedHashMap() }
                val entry = entryMap[key]
                val versionMap = OrderReplicaMemoryProjection.versions.getOrPut(database) { LinkedHashMap() }
                val latestRevision = versionMap[key]
                    ?.takeIf { it.authority == authority }
                    ?.revision
                    ?: storedRevision
                val entryRevision = entry
                    ?.takeIf { it.authority == authority }
                    ?.bundle?.order?.revision
                    ?: 0
                // The bundle is rejected if its revision is below the highest of the memory
                // version, the stored revision and the cached entry's revision. Equal revisions
                // are accepted. For example, revision 5 against maxima 4 and 6 is rejected, and 6
                // against 6 is accepted.
                if (revision < maxOf(latestRevision, maxOf(storedRevision, entryRevision))) {
                    false
                } else {
                    versionMap[key] = OrderReplicaMemoryProjection.Version(authority, revision)
                    // The version map is capped at 256 keys by removing the first key. In a
                    // LinkedHashMap that is the earliest inserted one, and overwriting a key does
                    // not move it.
                    while (versionMap.size > 256) {
                        versionMap.remove(versionMap.keys.first())
                    }
                    // A bundle entry is written only when storage is non-empty or an entry already
                    // exists for the key. Otherwise only the version is recorded.
                    if (!storageEmpty || entry != null) {
                        entryMap[key] = OrderReplicaMemoryProjection.Entry(authority, bundle, commitIsCurrent)
                    }
                    // The entry map is capped at 128 by the same first-key eviction as the version
                    // map.
                    while (entryMap.size > 128) {
                        entryMap.remove(entryMap.keys.first())
                    }
                    true
                }
            }
            if (accepted) {
                val afterIterator = distinctKeys.iterator()
                if (afterIterator.hasNext()) {
                    afterIterator.next()
                    throw ClassCastException()
                }
            }
            Unit
        }
        8 -> {
            val database = p0 as CoreRoomDatabase
            val dao = p1 as CoreKeyValueDao
            val outcome = p3 as MasterBusinessHandoffIdentity
            val eventKeys = p2 as Ref.ObjectRef<*>
            val pendingKeys = p4 as ArrayList<*>
            // The whole handoff body runs in one Room transaction, with the DAO, identity,
            // event-key ref and pending-key list captured for it.
            database.runInTransaction(
                CoreConnectivityMonitorLambda13(dao, outcome, eventKeys, pendingKeys, 3)
            )
            Unit
        }
        9 -> {
            val beforeHttp = p0 as Function0<*>
            val shopScope = p1 as ShopDataScopeToken
            val dao = p2 as CoreKeyValueDao
            val completion = p3 as CoreKeyValueEntity
            val database = p4 as CoreRoomDatabase
            // beforeHttp runs before the shop check and again before the flush and before
            // recording a failure, so each of those steps is gated by it.
            beforeHttp()
            ShopDataScope.requireUnchanged(shopScope)
            val queued = dao.getByKey(completion.key)
            // When no queued row exists under the completion's key, there is nothing to send and
            // the branch returns Unit.
            if (queued != null) {
                val work = JSON.parseObject(queued.value)
                // The completion key combines the shop id with the queued work's completionId, so
                // the same logical operation finds an earlier receipt.
                val completionKey = OfflineMutationRequestQueue.completedKey(
                    shopScope.shopId,
                    work.getString("completionId")
                )
                val priorCompletion = dao.getByKey(completionKey)
                if (priorCompletion != null) {
                    val prior = JSON.parseObject(priorCompletion.value)
                    // An earlier receipt is accepted only if it records the same operation and
                    // every request finished. For example, completed 3 with 3 requests passes, and
                    // 2 of 3 throws the conflict error.
                    require(
                        OfflineMutationRequestQueue.sameOperation(prior) ==
                            OfflineMutationRequestQueue.sameOperation(work) &&
                            prior.getIntValue("completed") ==
                            prior.getJSONArray("requests").size
                    ) {
                        "OFFLINE_COMPLETION_RECEIPT_CONFLICT token=$shopScope " +
                            "original=$work receipt=$priorCompletion"
                    }
                    // With a valid earlier receipt, the queued row is removed inside a tracked
                    // shop transaction instead of being sent again.
                    val removeQueued = DiningQueueSyncLambda3(dao, queued, 3)
                    // The tracking label includes the database's identity hash, so transactions on
                    // different database instances are told apart.
                    CoreAppUpdateBusinessWork.track(
                        "shop-transaction token=$shopScope database=${System.identityHashCode(database)}",
                        ADManagerUtilLambda10(database, shopScope, beforeHttp, removeQueued, 1)
                    )
                } else {
                    try {
                        beforeHttp()
                        // Here the queued work is actually sent. Cancellation passes straight
                        // through. Any other failure is recorded in its own tracked transaction
                        // and then rethrown.
                        OfflineMutationRequestQueue.flushCaptured(database, queued, work, shopScope, beforeHttp)
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        beforeHttp()
                        val recordFailure = ADManagerUtilLambda10(work, error, dao, completion)
                        CoreAppUpdateBusinessWork.track(
                            "shop-transaction token=$shopScope database=${System.identityHashCode(database)}",
                            ADManagerUtilLambda10(database, shopScope, beforeHttp, recordFailure, 1)
                        )
                        throw error
                    }
                }
            }
            Unit
        }
        10 -> {
            val database = p0 as CoreRoomDatabase
            val finished = p1 as Ref.BooleanRef
            val beforeDatabase = p2 as Function0<*>
            val shopScope = p3 as ShopDataScopeToken
            // Validation runs before the try. If it throws, this branch neither marks success nor
            // ends the transaction, and finished stays false for the caller.
            WindowInsetsControllerCompat.Impl23.`capture$validate`(
                p4 as TableStatusSnapshotAuthority,
                shopScope,
                beforeDatabase
            )
            try {
                database.setTransactionSuccessful()
            } finally {
                // finished is set before endTransaction, so the caller sees the transaction as
                // handled even if ending it throws.
                finished.element = true
                database.endTransaction()
            }
            Unit
        }
        11 -> {
            val consumed = OrderPaymentLocalSessionPhase.CONSUMED
            val authorization = p0 as OrderPaymentLocalCommitAuthorization
            val registry = p1 as MultipartBody.Builder
            val shopScope = p2 as ShopDataScopeToken
            val database = p3 as CoreRoomDatabase
            val verifyRemote = p4 as OrderUtilLambda5
            val shopId = authorization.shopId
            val commitInput = authorization.paymentCommitInput
            val paymentId = authorization.paymentId
            val orderId = authorization.orderId
            // The session is keyed by shop and order, not by payment, so a later payment on the
            // same order reads the same session.
            val key = OrderPaymentLocalSessionRegistry.SessionKey(shopId, orderId)
            try {
                registry.requireScope(shopScope, shopId, orderId)
                val snapshot = registry.loadLatest(database, shopScope, key)
                if (snapshot != null) {
                    val snapshotInput = snapshot.paymentCommitInput
                    val commitPaymentId = snapshot.commitPaymentId
                    val phase = snapshot.phase
                    // A commit is consumed only when session, COMMITTING phase, payment id and
                    // commit input all match. The compare-and-set result becomes the return value.
                    if (snapshot.sessionId == authorization.sessionId &&
                        phase == OrderPaymentLocalSessionPhase.COMMITTING &&
                        commitPaymentId != null &&
                        commitPaymentId == paymentId &&
                        snapshotInput == commitInput
                    ) {
                        (registry.boundary as PayStatus.Companion).compareAndSet(
                            database,
                            shopScope,
                            shopId,
                            orderId,
                            snapshot,
                            registry.next(snapshot, consumed)
                        )
                    } else {
                        // A session already CONSUMED by this same payment and input returns true.
                        // A repeated call therefore succeeds without writing again.
                        phase == consumed &&
                            commitPaymentId != null &&
                            commitPaymentId == paymentId &&
                            snapshotInput == commitInput
                    }
                } else {
                    // No stored session means nothing can be consumed, so the result is false.
                    false
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                verifyRemote.invoke(error)
                false
            }
        }
        12 -> {
            val registry = p0 as MultipartBody.Builder
            val database = p1 as CoreRoomDatabase
            val shopScope = p2 as ShopDataScopeToken
            val key = p3 as OrderPaymentLocalSessionRegistry.SessionKey
            val snapshot = p4 as OrderPaymentLocalSessionSnapshot
            // The compare-and-set only runs when the latest stored snapshot still equals the
            // captured one. Because && short-circuits, a mismatch returns false with no write.
            registry.loadLatest(database, shopScope, key) == snapshot &&
                (registry.boundary as PayStatus.Companion).compareAndSet(
                    database,
                    shopScope,
                    key.shopId,
                    key.orderId,
                    snapshot,
                    registry.next(snapshot, OrderPaymentLocalSessionPhase.CONSUMED)
                )
        }
        13 -> {
            val canonicalResult = p0 as RealDataApplyResult
            val rawResult = p1 as RealDataFetchResult
            val statusWriter = p2 as Logger.Builder
            val task = p3 as RealDataSyncTask
            val shopScope = p4 as ShopDataScopeToken
            // Content counts as fully processed only when the cache changed and no raw part
            // failed.
            val contentFullyProcessed = rawResult.cacheChanged && rawResult.failedParts.isEmpty()
            // The result counts as applied when the canonical step changed rows, or when it had no
            // failures and the content was fully processed.
            val applied = canonicalResult.changed ||
                (canonicalResult.failures.isEmpty() && contentFullyProcessed)
            // Raw failed part names and canonical failure messages are joined, and a null message
            // becomes an empty string.
            val failedFacts = rawResult.failedParts + canonicalResult.failures.map {
                it.message.orEmpty()
            }
            // For example, failed parts [a] plus one failure with a null message give
            // "partial_failure:a,". No failures give "updated" or "not changed", depending on
            // applied.
            val status = if (failedFacts.isEmpty()) {
                if (applied) "updated" else "not changed"
            } else {
                "partial_failure:${failedFacts.joinToString(",")}"
            }
            // The saved status and the returned result use the same success flag, row count,
            // applied flag and message, so both report the same outcome.
            statusWriter.saveTaskStatusSafely(
                task,
                shopScope,
                failedFacts.isEmpty(),
                canonicalResult.rowCount,
                applied,
                status,
                rawResult.body
            )
            RealDataSyncTaskResult(
                task = task,
                success = failedFacts.isEmpty(),
                rows = canonicalResult.rowCount,
                cacheChanged = applied,
                message = status
            )
        }
        // 14 (the table-clear settings write) stands in CoreFlowTraceLambda1.
        15 -> {
            val writer = p0 as ShopSettingSnapshotWriter
            val settingKey = p3 as String
            val effectRecord = p1 as Map.Entry<*, *>
            val decodeEffects = p2 as Function1<*, *>
            val value = p4
            // The settings key, effect record, decoder and value are written inside one
            // transaction on the writer's database.
            writer.database.runInTransaction(
                `RequestPermissionLogicPresenter$1$$ExternalSyntheticLambda0`(
                    writer,
                    settingKey,
                    effectRecord,
                    decodeEffects,
                    value
                )
            )
            Unit
        }
        16 -> {
            val database = p0 as CoreRoomDatabase
            val shopScope = p1 as ShopDataScopeToken
            val familyRequest = p2 as HandoverShiftOpenRequest
            val proposedCurrent = p3 as PosShiftSessionSnapshot
            val writesCurrent = p4 as Ref.BooleanRef
            val dao = database.coreKeyValueDao()
            // All shift records for the shop are loaded as a mutable copy, because the list is
            // saved back whole when it changes.
            val records = PosShiftSession.loadShiftRecords(dao, shopScope.shopId)
                .toMutableList()
            val recordIndex = records.indexOfFirst {
                it.shiftId == proposedCurrent.shiftId &&
                    it.staffId == proposedCurrent.staffId
            }
            // A missing matching shift (same shift id and staff id) throws
            // IllegalArgumentException.
            require(recordIndex >= 0) { "开班登记缺少本地班次" }
            val existing = records[recordIndex]
            // An existing open request is checked before the handed-over flag, so a record that
            // already has a request is returned unchanged even if it was handed over. The first
            // request wins.
            val accepted = when {
                existing.backendOpenRequest != null -> existing
                existing.handedOver -> {
                    throw IllegalStateException("已交班记录不能重新开班")
                }
                else -> existing.copy(
                    backendOpenRequest = familyRequest
                ).also {
                    // Only this path writes. The updated record replaces its slot, the whole list
                    // is saved, and writesCurrent tells the caller that storage changed.
                    records[recordIndex] = it
                    PosShiftSession.saveShiftRecords(dao, records, shopScope.shopId)
                    writesCurrent.element = true
                }
            }
            accepted
        }
        17 -> {
            val beforeCommit = p0 as Function0<*>
            val readCredentials = p1 as Function0<*>
            val database = p2 as CoreRoomDatabase
            val finished = p3 as Ref.BooleanRef
            val shopScope = p4 as ShopDataScopeToken
            try {
                // beforeCommit and the credential read both run inside the transaction. If either
                // throws, the finally block ends the transaction without marking success.
                beforeCommit()
                val credentials = readCredentials() as ShopSyncCredentials
                // The sequence number is taken before commit and passed into the cache update,
                // which tags this credential publication with its order.
                val sequence = ShopSyncCredentialsStore.publicationSequence.incrementAndGet()
                database.setTransactionSuccessful()
                finished.element = true
                database.endTransaction()
                // The cache is updated only after the transaction has ended.
                ShopSyncCredentialsStore.cache.compute(
                    shopScope.shopId,
                    OrderSyncTaskServiceLambda77(
                        ShopSyncCredentialsStoreLambda7(sequence, shopScope, credentials, 0),
                        1
                    )
                )
                // The credentials read inside the transaction are returned to the caller.
                credentials
            } finally {
                // endTransaction is called here only when the normal path did not reach it, so the
                // transaction is never ended twice.
                if (!finished.element) {
                    finished.element = true
                    database.endTransaction()
                }
            }
        }
        18 -> {
            val beforeWrite = p0 as SnapshotDeliveryCleanupSchedule3Lambda
            val database = p1 as CoreRoomDatabase
            val queued = p2 as SyncOutboxEntity
            val removedTargetSn = p3 as String
            val finished = p4 as Ref.BooleanRef
            // The transaction is always ended in finally, but it is marked successful only when
            // the guarded update below ran.
            try {
                beforeWrite.invoke()
                val dao = database.syncLedgerDao()
                val current = dao.getOutbox(queued.eventId)
                // The row is updated only if the stored outbox event is unchanged in shop,
                // payload, type, source and aggregate, and is not yet COMPLETED.
                if (
                    current != null &&
                    current.shopId == queued.shopId &&
                    current.payloadJson == queued.payloadJson &&
                    current.eventType == queued.eventType &&
                    current.sourceSn == queued.sourceSn &&
                    current.aggregateId == queued.aggregateId &&
                    current.state != "COMPLETED"
                ) {
                    val state = RxJavaPlugins.validate(current)
                    val targets = state.targetSns
                    val rejections = state.terminalRejections
                        .filterNot { it.targetSn == removedTargetSn }
                    // With no targets and no rejections left, both lists are cleared. The event
                    // becomes REPLICATED while a backend acknowledgement is still owed, and
                    // COMPLETED otherwise.
                    if (targets.isEmpty() && rejections.isEmpty()) {
                        dao.updateOutboxAfterMemberRemoved(
                            current.shopId,
                            System.currentTimeMillis(),
                            current.eventId,
                            "[]",
                            "[]",
                            if (current.backendRequired && !current.backendAcknowledged) {
                                "REPLICATED"
                            } else {
                                "COMPLETED"
                            }
                        )
                    } else {
                        // Otherwise the removed serial is appended to the targets and also passed
                        // as acknowledged, together with the filtered rejections.
                        val nextTargets = SyncEventLedger.toJsonArray(targets + removedTargetSn)
                        dao.updateOutboxTargets(
                            current.shopId,
                            System.currentTimeMillis(),
                            current.eventId,
                            nextTargets
                        )
                        SyncEventLedger.updateDeliveryState(
                            dao,
                            current.copy(targetSnsJson = nextTargets),
                            state.acknowledgedSns + removedTargetSn,
                            rejections,
                            System.currentTimeMillis()
                        )
                    }
                    database.setTransactionSuccessful()
                }
            } finally {
                finished.element = true
                database.endTransaction()
            }
            Unit
        }
        19 -> {
            val context = p0 as Context
            val shopScope = p1 as ShopDataScopeToken
            val records = p2 as ArrayList<com.alibaba.fastjson.JSONObject>
            val record = p3 as com.alibaba.fastjson.JSONObject
            val device = p4 as CoreDeviceRuntimeInfo
            // Any earlier record with the same device serial is dropped and the new record is
            // appended, so each serial keeps one entry in the saved list.
            CoreDeviceUnbindStore.save(
                context = context,
                shopId = shopScope.shopId,
                records = records.filterNot {
                    it.getString("sn") == device.sn
                } + record
            )
            Unit
        }
        20 -> {
            val repairAccepted = p0 as Function3<CoreRoomDatabase, KdsNotice, ShopDataScopeToken, Any?>
            val database = p1 as CoreRoomDatabase
            val notice = p2 as KdsNotice
            val shopScope = p3 as ShopDataScopeToken
            val accepted = p4 as CoreKeyValueEntity
            // The repair runs first. The accepted marker is then deleted only while its key still
            // holds the same value, and the deletion result is returned.
            repairAccepted(database, notice, shopScope)
            database.coreKeyValueDao()
                .deleteByKeyAndValue(accepted.key, accepted.value)
        }
        21 -> {
            val input = p0 as MutableState<String>
            val errorMessage = p1 as MutableState<Any?>
            val hasPendingAttempt = p2 as State<Boolean>
            val pendingAttempt = p3 as MutableState<Any?>
            val dismiss = p4 as State<Function0<*>>
            // Input and error are cleared in both paths. A pending attempt is cancelled, which
            // keeps the dialog open. Only when there is none is the current dismiss callback read
            // and called.
            input.value = ""
            errorMessage.value = null
            if (hasPendingAttempt.value) {
                pendingAttempt.value = null
            } else {
                dismiss.value.invoke()
            }
            Unit
        }
        22 -> {
            val devices = p0 as ArrayList<*>
            // The currency check runs first. If it throws, the device list is not returned.
            `MutatorMutex$mutate$2`.`invokeSuspend$requireCurrent`(
                p1 as CoroutineContext,
                p2 as ShopDataScopeToken,
                p3 as MultipartBody.Builder,
                p4 as Function0<*>
            )
            devices
        }
        23 -> {
            val subscriptionScope = p0 as MultipartBody.Builder
            val cleanupOnce = p1 as CoreDeviceRuntimeBridgeLoadRuntimeDevicesDevices1
            val capture = p2 as List<*>
            val publishedGeneration = p3 as String
            val retainedDeviceSn = p4 as String
            // The subscription is checked before cleanup runs. The capture is returned only when
            // the retained serial equals the published generation, and null otherwise.
            subscriptionScope.requireCurrent()
            cleanupOnce.invoke()
            capture.takeIf { retainedDeviceSn == publishedGeneration }
        }
        24 -> {
            val devices = p0 as ArrayList<*>
            // The list is returned only after the runtime read context has been confirmed current.
            DeviceRuntimeSnapshotRepositoryLoad3.requireCurrent(
                p1 as CoroutineContext,
                p2 as SyncRuntimeReadContext,
                p3 as MultipartBody.Builder,
                p4 as Function0<*>
            )
            devices
        }
        25 -> {
            val targetSns = p0 as List<String>
            val shopScope = p1 as ShopDataScopeToken
            val transactionId = p3 as String
            val sourceSn = p4 as String
            val database = p2 as CoreRoomDatabase
            // Duplicate targets are written once. For example, [a, b, a] yields two identity
            // records.
            targetSns.distinct().forEach { targetSn ->
                val key = com.selvero.xyxpos.ordersystem.device.key(
                    shopScope.shopId,
                    transactionId,
                    sourceSn,
                    targetSn
                )
                // The stored value covers shop, environment, transaction, source and target, so
                // two writes for the same key match only when all of these agree.
                val value = JSONObject()
                    .put("shopId", shopScope.shopId)
                    .put("environment", CoreSyncEnvironment.current)
                    .put("transactionId", transactionId)
                    .put("sourceSn", sourceSn)
                    .put("targetSn", targetSn)
                    .toString()
                val row = CoreKeyValueEntity(key = key, value = value)
                val existing = database.coreKeyValueDao().getByKey(key)
                // A missing row is inserted, and an identical row is left alone. A different row
                // under the same key throws IllegalStateException through error().
                if (existing == null || existing.value == value) {
                    if (existing == null) database.coreKeyValueDao().insertOrReplace(row)
                } else {
                    error("切主释放身份冲突 old=$existing row=$row")
                }
            }
            Unit
        }
        26 -> {
            val state = p0 as PrinterConfigDialogUiState
            val currentName = p3 as String
            val updateState = p1 as Function1<PrinterConfigDialogUiState, Any?>
            val defaultName = p4 as String
            val networkConnectionMethod = p2 as PrinterConnectionMethodOption
            val printerName = state.printerName
            updateState(
                state.copy(
                    printerName = if (
                        state.mode != PrinterConfigDialogMode.CREATE ||
                        printerName.isNotBlank() && printerName != currentName
                    ) {
                        printerName
                    } else {
                        defaultName
                    },
                    connectionMethod = networkConnectionMethod,
                    address = ""
                )
            )
            Unit
        }
        27 -> {
            val scope = p0 as CoroutineScope
            val saved = p3 as String
            val save = p2 as Function1<String, Any?>
            val saveState = p1 as MutableState<Boolean>
            val closeWithoutSave = p4 as Function1<Boolean, Any?>
            // The flag is set before launching, so a second tap while a save runs is ignored. A
            // blank value never starts a save.
            if (saved.isNotBlank() && !saveState.value) {
                saveState.value = true
                scope.launchIsolated {
                    try {
                        save(saved)
                        // The dialog closes only after save returns. The finally block clears the
                        // flag even if save throws.
                        closeWithoutSave(false)
                    } finally {
                        saveState.value = false
                    }
                }
            }
            Unit
        }
        28 -> {
            val message = p0 as BusinessMessage
            val manager = p1 as BusinessMessageManager
            val repository = p2 as CoreRoomDatabase
            val captured = p3 as ShopDataScopeToken
            val effectMessage = p4 as BusinessMessage
            // Messages older than the minimum request version throw IllegalStateException before
            // anything is persisted. The error text names effectMessage's id.
            check(message.masterDataVersion >= manager.minimumRequestVersionProvider()) {
                "主数据请求早于最新清理边界 messageId=${effectMessage.messageId}"
            }
            // The message is stored in encoded form with its own target serials, under the
            // captured shop scope and with no action attached.
            manager.persistOutgoing(
                database = repository,
                message = message,
                encoded = BusinessMessageCodec.encode(message),
                targetSns = message.targetSns,
                shopScope = captured,
                action = null
            )
            Unit
        }
        else -> {
            val deviceRequest = p0 as DeviceControlRequestContext
            val requestId = p1 as BackendOrderRecoveryIdentity
            val scope = p2 as ShopDataScopeToken
            val freshDevice = p3 as SyncDeviceProfile
            val role = p4 as SyncRoleDecision
            // An IllegalStateException from the role read is rethrown as a CancellationException
            // that keeps the original as its cause, so callers treat it as cancellation.
            val fresh = try {
                deviceRequest.readPublishedRole()
            } catch (error: IllegalStateException) {
                throw CancellationException(
                    "后台订单恢复原实例或绑定已失效 source=$requestId"
                ).apply { initCause(error) }
            }
            val freshRole = fresh?.localProfile
            // The recovery only continues if a ready published role still names this shop and
            // device as host, with the same device type and master start time and no other master
            // peer selected. An isHost of null counts as not host.
            if (
                fresh == null ||
                !fresh.ready ||
                freshRole == null ||
                freshRole.shopId != scope.shopId ||
                freshRole.sn != freshDevice.sn ||
                freshRole.isHost != true ||
                freshRole.deviceType != freshDevice.deviceType ||
                freshRole.masterSinceMillis != freshDevice.masterSinceMillis ||
                fresh.selectedMasterPeer != null
            ) {
                throw CancellationException(
                    "后台订单恢复原角色已变化 source=$requestId original=$role current=$fresh"
                )
            }
            Unit
        }
    }
}
