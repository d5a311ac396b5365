/*
 * Bundles many small deferred actions into one zero-argument function object: classId picks the
 * branch that invoke() runs, and arg0 to arg2 carry that branch's inputs. Callers build it through
 * the secondary constructors, which reorder their parameters into the three slots and fix classId,
 * then hand it to a transaction, lock or step runner that calls invoke(). The branches cover
 * shop-scoped Room reads and writes through DAOs and the key-value table, goods cache publication
 * under GoodsInfoManager.cacheLock, and shift and staff session handling under their own locks.
 * Many branches pass the shop token to ShopDataScope.requireUnchanged before, between or after
 * their work.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.sync.encode
import android.content.Context
import androidx.compose.ui.unit.isVisible
import androidx.tracing.Trace
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsAggregateSnapshotWriter
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheState
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInfoManagerLambda76
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportRequest
import com.selvero.xyxpos.core.data.goods.GoodsStandaloneSnapshotWriter
import com.selvero.xyxpos.core.data.handover.HandoverCommandSource
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.order.ApprovalQueueSourceContext
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.order.OfflineMutationRequestQueue
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.PendingInventoryReportScope
import com.selvero.xyxpos.core.data.payment.PaymentCreationAttemptRecord
import com.selvero.xyxpos.core.data.payment.RoomPaymentCreationIntentPersistence
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.staff.EmployeeSnapshotWriter
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.data.staff.StaffSessionRemovePayload
import com.selvero.xyxpos.core.data.staff.StaffSessionSnapshotPayload
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda2
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.media.CoreAdVideoPlayerLambda2
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodecLambda7
import com.hjq.toast.`ToastImpl$1$$ExternalSyntheticLambda1`
import com.hjq.toast.ToastParams
import com.selvero.xyxpos.core.data.order.Toaster
import com.printer.sdk.utils.XLog
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.data.payment.canDiscardRejectedAttempt
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Headers
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Each branch casts arg0 to arg2 back to the types it expects, so a slot filled with the wrong
 * type fails with ClassCastException at invoke time, not at construction.
 */
class ShopInfoManagerLambda3(val arg0: Any?, val arg1: Any?, val arg2: Any?, val classId: Int) : () -> Any? {
    /**
     * Fixes classId 4; the slot order already matches the primary constructor.
     */
    constructor(database: CoreRoomDatabase, token: ShopDataScopeToken, function: (CoreRoomDatabase, Long) -> List<String>):this(database, token, function, 4)
    /**
     * builder is accepted but never stored; obj goes to arg2 and classId is fixed at 21.
     */
    constructor(task: RealDataSyncTask, token: ShopDataScopeToken, builder: Logger.Builder, obj: JSONObject):this(task, token, obj, 21)
    /**
     * Swaps the first two arguments, so the token ends up in arg1 as most branches expect.
     */
    constructor(token: ShopDataScopeToken, first: Any?, second: Any?, classId: Int):this(first, token, second, classId)
    /**
     * Fixes classId 11 and puts the first function in arg0 and the second in arg2, around the
     * token.
     */
    constructor(token: ShopDataScopeToken, function: () ->Unit , function2: () -> Unit):this(function, token, function2, 11)
    /**
     * push is cast to FunctionReferenceImpl here, so passing a lambda that is not a function
     * reference throws immediately; the writer lands in arg2 under classId 23.
     */
    constructor(writer: ShopSettingSnapshotWriter, push: Function1<*, *>, changedRows: ArrayList<*>):this(push as FunctionReferenceImpl, changedRows, writer, 23)
    /**
     * Moves the database to arg0 and shifts the other two arguments to arg1 and arg2.
     */
    constructor(first: Any?, second: Any?, database: CoreRoomDatabase, classId: Int):this(database, first, second, classId)
    /**
     * Side-effect branches return Unit; the others return a list, set, Boolean, Pair, string or
     * payload object that the caller must cast back.
     */
    override fun invoke(): Any? {
        when(classId){
            // Reads the shop's erase configs and only logs a summary; nothing is written.
            0->{
                val database = this.arg0 as CoreRoomDatabase
                val tag = this.arg1 as ShopDataScopeToken
                val filter = this.arg2 as ShopSettingSnapshotWriter
                val param = database.shopEraseConfigDao().getAll(tag.shopId)
                val shopId = tag.shopId
                val  changed= filter.rowCount > 0
                val  total= param.size
                // The == true tests treat a null flag as off; enabled=true with autoEnabled=null
                // is left out of autoConfigIds.
                val  free= param.filter { it.enabled == true && it.autoEnabled == true }
                CoreLogger.i(
                    "ShopContext",
                    "shop_erase_config_refresh shopId=$shopId changed=$changed total=$total autoConfigIds=${free.joinToString { it.configId.toString() }}",
                )
                return Unit
            }
            // Overwrites any earlier value under the shop's business-time cache key with the given
            // string.
            1->{
                val database = this.arg0 as CoreRoomDatabase
                val token = this.arg1 as ShopDataScopeToken
                val host = this.arg2 as String
                database.coreKeyValueDao().insertOrReplace(
                        CoreKeyValueEntity(
                            key = ShopBusinessTimeRepository.cacheKeyForShop(token.shopId),
                            value = host,
                        )
                    )
                return Unit
            }
            // Deletes local goods rows for the shop that are neither in the incoming snapshot nor
            // keys of cause. Here the ToastParams text field carries the database and style
            // carries the token. Example: local ids {1,2,3}, snapshot ids {1} and cause keyed by 2
            // leave only 3 to delete.
            2->{
                val rows = this.arg0 as GoodsAggregateSnapshotWriter.Rows
                val rawRows = this.arg1 as ToastParams
                val cause = this.arg2 as LinkedHashMap<*, *>
                // Snapshot values with no readable id are dropped rather than matched.
                val rawIds = rows.values.mapNotNull { ToastParams.rawId(it) }.toSet()
                val  localRows= (rawRows.text as CoreRoomDatabase).goodsInfoDao().getAll(
                    (rawRows.style as ShopDataScopeToken).shopId,
                )
                val  matchedRows= localRows.filterNot { localRow ->
                    localRow.id in rawIds || cause.containsKey(localRow.id)
                }
                // Each delete runs as its own labelled step, so it is reported with its goods id.
                matchedRows.forEach { row ->
                    rawRows.step("delete goodsId=${row.id}") {
                        (rawRows.text as CoreRoomDatabase).goodsInfoDao().deleteById(row.id, (rawRows.style as ShopDataScopeToken).shopId)
                    }
                }
                return Unit
            }
            // Appends the array stored under field table to rows.values. If that field is missing
            // or not an array, error() throws IllegalStateException.
            3->{
                val raw = this.arg0 as JSONObject
                val table = this.arg1 as String
                val rows = this.arg2 as GoodsAggregateSnapshotWriter.Rows
                val  rawRows= raw[table] as? JSONArray
                    ?: error("商品列表不是数组 field=$table")
                // This copy is taken before the append, so only values already present are
                // skipped; repeats inside the new array stay. Example: [a,b] plus [b,c,c] becomes
                // [a,b,c,c].
                val  existingIds= rows.values.toList()
                rows.values += rawRows.filterNot(existingIds::contains)
                return Unit
            }
            // Hands the database and the token's shopId to the supplied function and returns its
            // list unchanged.
            4->{
                val database = this.arg0 as CoreRoomDatabase
                val token = this.arg1 as ShopDataScopeToken
                val value = this.arg2 as Function2<CoreRoomDatabase, Long, List<String>>
                val shopId = token.shopId
                return value.invoke(database, shopId)
            }
            // Compare-and-publish for the goods cache. nextState.first is the mutation revision
            // the snapshot was built at and nextState.second a count that must be zero; the whole
            // decision runs under cacheLock.
            5->{
                val nextState = this.arg0 as Pair<*, *>
                val scopeToken = this.arg1 as ShopDataScopeToken
                val snapshot = this.arg2 as GoodsInfoCacheSnapshot
                return synchronized(GoodsInfoManager.cacheLock) {
                    // false means nothing is published: the count is nonzero, a mutation is
                    // active, or the revision moved since the snapshot was read. The same token
                    // with an equal snapshot returns true without a new state.
                    when {
                        (nextState.second as Number).toInt() != 0 || GoodsInfoManager.activeMutations != 0 || GoodsInfoManager.mutationRevision != (nextState.first as Number).toLong() -> false
                        (GoodsInfoManager.publishedCacheState.sourceToken == scopeToken &&
                                GoodsInfoManager.publishedCacheState.snapshot == snapshot) -> true
                        else -> {
                            // Only a real change bumps the revision by one, e.g. 7 becomes 8; an
                            // identical republish leaves it at 7.
                            GoodsInfoManager.publishedCacheState = GoodsInfoCacheState(
                                scopeToken,
                                GoodsInfoManager.publishedCacheState.revision + 1,
                                snapshot,
                            )
                            true
                        }
                    }
                }
            }
            // Publishes the goods cache for the goods-aggregate batch and collects a failure
            // instead of throwing it. summary.duration holds the changed-row count used only in
            // the log, and summary.strategy is the shared failure list.
            6->{
                val tag = this.arg0 as CoreRoomDatabase
                val result = this.arg1 as ShopDataScopeToken
                val summary = this.arg2 as ToastParams
                val changedRows = summary.duration
                val failures = mutableListOf<Exception>()
                try {
                    GoodsInfoManager.publishCacheSnapshot(
                        tag,
                        result,
                        "goods-aggregate",
                    )
                } catch (cause: CancellationException) {
                    // Needed before the generic catch, because this CancellationException is
                    // itself an Exception; otherwise cancellation would be logged and recorded as
                    // an ordinary failure.
                    throw cause
                } catch (error: Exception) {
                    CoreLogger.e(
                        "RealDataPushApply",
                        "商品提交后缓存发布失败 shopId=${result.shopId} batchNo=goods-aggregate changedRows=$changedRows",
                        error,
                    )
                    // If this scope check throws, that exception leaves invoke and the publish
                    // error is not added to the failure list.
                    ShopDataScope.requireUnchanged(result)
                    failures += error
                }
                (summary.strategy as MutableList<Exception>).addAll(failures)
                return Unit
            }
            // The scope is checked before the batch report is built, and the report's result is
            // returned as is.
            7->{
                val token = this.arg1 as ShopDataScopeToken
                val database = this.arg0 as CoreRoomDatabase
                val value = this.arg2 as GoodsInventoryReportRequest
                ShopDataScope.requireUnchanged(token)
                return Trace.batchReport(database, token, value)
            }
            // The list, the goods lambda and the writer are bundled with classId 3 and run inside
            // the writer's own database transaction.
            8->{
                val token = this.arg0 as GoodsStandaloneSnapshotWriter
                val value = this.arg1 as List<*>
                val db = this.arg2 as GoodsInfoManagerLambda76
                token.database.runInTransaction(CoreAdVideoPlayerLambda2(value, db, token, 3))
                return Unit
            }
            // ensureActive throws CancellationException when the context's Job is cancelled.
            // Checking it first keeps a cancelled command from running the action, and the session
            // origin is validated only after the action returns.
            9->{
                val token = this.arg0 as CoroutineContext
                val value = this.arg1 as () -> Unit
                val execution = this.arg2 as ShiftExecutionSession
                token.ensureActive()
                value.invoke()
                execution.validatePublishedOrigin()
                return Unit
            }
            // Builds a diagnostic string; shift and request are serialized with fastjson, and the
            // token uses its own toString.
            10->{
                val shift = this.arg0 as PosShiftSessionSnapshot
                val token = this.arg1 as ShopDataScopeToken
                val value = this.arg2 as HandoverShiftOpenRequest

                return "token=${token} shift=${JSON.toJSONString(shift)} request=${JSON.toJSONString(value)}"
            }
            // Picks the staff shift session under staffGate. Both checks run before the choice,
            // and the chosen or new session is stored in ShiftBusinessCommands.staffSession.
            // Example: the same token with a valid origin keeps the current instance; a different
            // token gets new ShiftExecutionSession(token, gate).
            11->{
                val value = this.arg0 as () -> Unit
                val token = this.arg1 as ShopDataScopeToken
                val gate = this.arg2 as () -> Unit
                return synchronized(ShiftBusinessCommands.staffGate) {
                    value.invoke()
                    gate.invoke()
                    val current = ShiftBusinessCommands.staffSession
                    // The current session is reused only while its published origin still validates.
                    val reusable = current != null && current.token == token && try {
                        current.validatePublishedOrigin()
                        true
                    } catch (error: IllegalStateException) {
                        false
                    }
                    (if (reusable) current!! else ShiftExecutionSession(token, gate)).also {
                        // The checks run again after the choice; if either throws, staffSession
                        // keeps its previous value.
                        gate.invoke()
                        value.invoke()
                        ShiftBusinessCommands.staffSession = it
                    }
                }
            }
            // Builds a handover command source from a supplied shift id. A shift id of 0 or below
            // fails require with IllegalArgumentException, and a null operator id throws at the
            // !!.
            12->{
                val value = this.arg1 as () -> Number
                val shopId = this.arg0 as String
                val explicitOperatorAccountId = this.arg2 as String?
                val shiftId = value()
                require(shiftId.toLong() > 0)
                // shopId fills both the second and the third constructor argument.
                return HandoverCommandSource(shiftId.toLong(), shopId, shopId, explicitOperatorAccountId!!)
            }
            // Returns the subset of the requested ids that pending confirmed or offline mutations
            // still target, so those inventory reports are deferred. An empty request returns an
            // empty set without reading storage, but only after the first scope check.
            13->{
                val token = this.arg1 as ShopDataScopeToken
                val value = this.arg2 as Set<String>
                val db = this.arg0 as CoreRoomDatabase
                val shopId = token.shopId
                ShopDataScope.requireUnchanged(token)
                return if (value.isEmpty()) emptySet() else {
                    // The prefix query can return keys that merely start with the same text; the
                    // filter keeps only the exact key or keys that continue with a colon. Offline
                    // queue entries are added unfiltered.
                    val protectedMutations = db.coreKeyValueDao()
                        .getByKeyPrefix(ConfirmedLocalMutation.key(shopId))
                        .filter { it.key == ConfirmedLocalMutation.key(shopId) || it.key.startsWith("${ConfirmedLocalMutation.key(shopId)}:") } +
                        OfflineMutationRequestQueue.entries(db, shopId)
                    protectedMutations
                        .mapNotNull { entry ->
                            try {
                                // A null parse result fails requireNotNull with
                                // IllegalArgumentException, which the catch below logs before
                                // skipping that entry.
                                val mutation = requireNotNull(JSON.parseObject(entry.value))
                                if (!ConfirmedLocalMutation.needsProtection(mutation)) return@mapNotNull null
                                // The mutation's targets are intersected with the request.
                                // Example: targets {A,B} and request {B,C} defer only B.
                                val targets = PendingInventoryReportScope.targets(
                                    shopId,
                                    mutation,
                                    MasterDataSyncCodecLambda7(shopId, entry),
                                )
                                    .intersect(value)
                                if (targets.isNotEmpty()) {
                                    CoreLogger.w(
                                        "ConfirmedMutation",
                                        "inventory report deferred shopId=$shopId targets=$targets key=${entry.key} raw=${entry.value}",
                                    )
                                }
                                targets
                            } catch (error: CancellationException) {
                                // Cancellation escapes; any other error isolates just this entry,
                                // so the other entries still count.
                                throw error
                            } catch (error: Exception) {
                                CoreLogger.e(
                                    "ConfirmedMutation",
                                    "inventory pending scope isolated shopId=$shopId key=${entry.key} raw=${entry.value}",
                                    error,
                                )
                                null
                            }
                        }
                        .flatten()
                        .toSet()
                        .also { ShopDataScope.requireUnchanged(token) }
                }
            }
            // Passes both the key and the entity's stored value to the delete and returns the
            // DAO's result.
            14->{
                val dao = this.arg0 as CoreKeyValueDao
                val key = this.arg1 as String
                val value = this.arg2 as CoreKeyValueEntity
                return dao.deleteByKeyAndValue(key, value.value)
            }
            // Reads one page of at most 20 settlement-notification rows under this shop's prefix,
            // starting from the position held in page.element. A shopId of 0 or below fails
            // require first.
            15->{
                val scopeDao = this.arg0 as CoreKeyValueDao
                val tag = this.arg1 as ShopDataScopeToken
                val page = this.arg2 as Ref.ObjectRef<String?>
                val shopId = tag.shopId
                require(shopId > 0)
                return scopeDao.getByKeyPrefixPage(
                    20,
                    "h5_settlement_notification:$shopId:",
                    page.element,
                )
            }
            // Checks for cancellation and then the identity's scope token before running the
            // action, so neither a cancelled caller nor a changed scope runs it.
            16->{
                val execution = this.arg0 as CoroutineContext
                val identity = this.arg1 as MasterBusinessHandoffIdentity
                val value = this.arg2 as () -> Unit
                execution.ensureActive()
                ShopDataScope.requireUnchanged(identity.token)
                value()
                return Unit
            }
            // Runs db and then value while holding executionGate's write lock and then its mutex.
            // Both locks are taken interruptibly, so a thread interrupted while waiting gets
            // InterruptedException.
            17->{
                val result = this.arg0 as CoreRoomDatabase
                val db = this.arg1 as ShopInfoManagerLambda3
                val value = this.arg2 as Function2<CoreRoomDatabase, ShopInfoManagerLambda3, Any?>
                val executionGate = ConfirmedLocalMutation.executionGate
                val mutex = executionGate.tag as ReentrantLock
                val writeLock = (executionGate.printer as ReentrantReadWriteLock).writeLock()
                // The write lock is taken first and released last.
                writeLock.lockInterruptibly()
                try {
                    mutex.lockInterruptibly()
                    try {
                        // db is itself an instance of this class; it runs before value, and value
                        // receives it alongside the database.
                        db.invoke()
                        return value(result, db)
                    } finally {
                        // The nested finally blocks release in reverse order. If taking the mutex
                        // is interrupted, the outer finally still frees the write lock.
                        mutex.unlock()
                    }
                } finally {
                    writeLock.unlock()
                }
            }
            // Prunes the approval queue. It first clears the auto-open store's flow under that
            // store's lock, then removes details whose approval area or type filter is not
            // visible, and finally refreshes the current item and count.
            18->{
                val snapshots = this.arg0 as ArrayList<OrderInfoDetailEntity>
                val rows = this.arg1 as ApprovalQueueSourceContext
                val typeNum = this.arg2 as Set<String>
                val autoOpenEventStore = OrderApproveQueueManager.autoOpenEventStore
                synchronized(autoOpenEventStore) {
                    (autoOpenEventStore.runningAsyncCalls as MutableStateFlow<Any?>).value = null
                }
                // Details with a null id are skipped and stay in the queue; this branch only
                // removes entries, it never adds them.
                snapshots.forEach { detail ->
                    val detailId = detail.id ?: return@forEach
                    val order = rows.ordersById[detail.orderId]
                    val orderType = rows.orderTypeByDetailId[detailId]
                    if (!OrderApproveQueueManager.isApprovalAreaVisible(detail, order, orderType)
                        || !isVisible(typeNum, detail.source, orderType)) OrderApproveQueueManager.queue.remove(detailId)
                }
                OrderApproveQueueManager.refreshCurrentAndCount()
                return Unit
            }
            // Logs a failed option-snapshot parse with the field and raw text; the exception is
            // passed on to the logger, not rethrown.
            19->{
                val field = this.arg0 as String
                val raw = this.arg1 as String
                val cause = this.arg2 as Exception
                CoreLogger.e("OrderOption", "选项快照解析失败 field=$field raw=$raw", cause)
                return Unit
            }
            // Marks a rejected payment-creation attempt as discarded. The operation key leads to
            // an attempt key, and that key leads to the stored record; a missing row at either
            // step leaves everything unchanged.
            20->{
                val db = this.arg0 as RoomPaymentCreationIntentPersistence
                val fingerprint = this.arg1 as String
                val attemptId = this.arg2 as String
                val dao = db.database.coreKeyValueDao()
                val operationKey = "payment.creation.operation.v1.$fingerprint"
                dao.getByKey(operationKey)?.value?.let { attemptKey ->
                    dao.getByKey(attemptKey)?.value?.let { attemptValue ->
                        val stored: PaymentCreationAttemptRecord = Trace.decode_2(attemptValue)
                        // All three conditions must hold: a record under another fingerprint or
                        // attempt id, or one not allowed to be discarded, is left alone.
                        if (stored.operation.requestFingerprint == fingerprint &&
                            stored.intent.attemptId == attemptId &&
                            stored.canDiscardRejectedAttempt()
                        ) {
                            // The attempt record is kept and stamped with discardedAtMillis; only
                            // the operation pointer and the pending entry are deleted.
                            dao.insertOrReplace(CoreKeyValueEntity(attemptKey, Trace.encode(stored.copy(discardedAtMillis = System.currentTimeMillis()))))
                            dao.deleteByKeys(listOf(operationKey, RoomPaymentCreationIntentPersistence.pendingKey(stored)))
                        }
                    }
                }
                return Unit
            }
            // Stores the raw object as JSON under the task's shop key plus ".raw" and returns
            // whether the stored text changed. With nothing stored, previous is empty text, so the
            // first write always reports true.
            21->{
                val rawRows = this.arg0 as RealDataSyncTask
                val token = this.arg1 as ShopDataScopeToken
                val rawKey = this.arg2 as JSONObject
                val dao = CoreDatabaseManager.database.coreKeyValueDao()
                val storageKey = "${rawRows.storageKeyForShop(token.shopId)}.raw"
                // MapSortField fixes field order, so the same content always encodes to the same
                // string and the comparison below does not see false changes.
                val encoded = JSON.toJSONString(rawKey, SerializerFeature.MapSortField)
                val previous = dao.getByKey(storageKey)?.value ?: ""
                val changed = previous != encoded
                if (changed) dao.insertOrReplace(CoreKeyValueEntity(key = storageKey, value = encoded))
                return changed
            }
            // Chooses between stored and incoming order-flow settings by version. Example: stored
            // term T at sequence 5 keeps the stored settings for incoming T at 4 or 5, while
            // incoming T at 6 or any other term overwrites settings and version.
            22->{
                val db = this.arg0 as CoreRoomDatabase
                val token = this.arg1 as ShopDataScopeToken
                val identity = this.arg2 as ShopTableClearSettingsSnapshot
                val dao = db.coreKeyValueDao()
                // getString and getLong throw org.json's JSONException if a stored version lacks
                // term or sequence.
                val version = dao.getByKey(ShopOrderFlowSettingsStore.versionKey(token.shopId))?.value?.let { org.json.JSONObject(it) }
                val snapshot = if (version?.getString("term") == identity.term &&
                    version!!.getLong("sequence") >= identity.sequence
                ) {
                    ShopOrderFlowSettingsStore.read(db, token)
                } else {
                    identity.settings.also {
                        ShopOrderFlowSettingsStore.putSettings(db, token, identity.settings)
                        ShopOrderFlowSettingsStore.putVersion(db, identity)
                    }
                }
                // The serial is bumped whichever side wins, so every call returns a fresh
                // generation with its snapshot.
                val generation = ShopOrderFlowSettingsStore.publicationSerial.incrementAndGet()
                return Pair(snapshot, generation)
            }
            // Runs the writer's work with the push function and the changed row keys inside the
            // writer's database transaction.
            23->{
                val push = this.arg0 as FunctionReferenceImpl
                val changedRows = this.arg1 as ArrayList<String>
                val value = this.arg2 as ShopSettingSnapshotWriter
                value.database.runInTransaction(CoreAdVideoPlayerLambda2(value, push as (String) -> Unit, changedRows))
                return Unit
            }
            // Applies an employee snapshot. A missing or non-array employees field throws before
            // anything runs. A transaction step runs first, then each row becomes its own labelled
            // step.
            24->{
                val token = this.arg0 as JSONObject
                val value = this.arg1 as EmployeeSnapshotWriter
                val database = value.database
                val db = this.arg2 as ShopDataScopeLambda0
                val  employees= token["employees"] as? JSONArray ?: error("员工快照缺少合法 employees 数组")
                val safeEmployees = employees.toList()
                val failures = value.failures
                database.runInTransaction(`ToastImpl$1$$ExternalSyntheticLambda1`(value, 13))
                // Rows whose userId is absent or not a number are left out, so they never protect
                // a local employee from deletion.
                val safeUserIds = safeEmployees.mapNotNull { item ->
                    (item as? JSONObject)?.get("userId")?.toString()?.toLongOrNull()
                }
                // userIds that appear on more than one row
                val duplicateUserIds = XLog.eachCount(Headers.Builder(9, safeUserIds))
                    .filterValues { count -> (count as Number).toInt() > 1 }
                    .keys
                // Each row step gets the duplicate set. Example: userIds [5,7,5] give duplicates
                // {5}.
                safeEmployees.forEach { employeeValue ->
                    value.step(
                        "raw=${JSON.toJSONString(employeeValue)}",
                        ADManagerUtilLambda10(employeeValue, duplicateUserIds, db, value, 12),
                    )
                }
                // Local employees missing from the snapshot are removed only when every row was applied.
                if (failures.isEmpty()) {
                    // Example: snapshot userIds {5,7} and local employees {5,7,9} delete only 9.
                    val ownedEmployeeIds = safeUserIds.toSet()
                    database.employeeUserDao().getAll(value.token.shopId)
                        .filterNot { it.userId in ownedEmployeeIds }
                        .forEach { local ->
                            value.step(
                                "delete employee=${JSON.toJSONString(local)}",
                                CoreFlowTraceLambda2(value, 6, local),
                            )
                        }
                    // failures is checked again after the deletions, so completeSnapshot is set
                    // true only if the list is still empty. When rows failed earlier, the flag is
                    // not touched.
                    value.completeSnapshot = failures.isEmpty()
                }
                return Unit
            }
            // Builds a staff session snapshot under registryLock. It fails with
            // IllegalStateException until the registry has been restored for this exact token.
            25->{
                val accountId = this.arg0 as String
                val order = this.arg1 as ShopDataScopeToken
                val operatorAccountId = this.arg2 as String
                return synchronized(StaffLoginSessionRegistry.registryLock) {
                    check(StaffLoginSessionRegistry.restoredScopeToken == order) { "员工注册表尚未完成恢复" }
                    val publishedAt = System.currentTimeMillis()
                    // toList and toMap copy the registry collections, so later registry changes do
                    // not alter this payload.
                    StaffSessionSnapshotPayload(
                        accountId,
                        operatorAccountId,
                        publishedAt,
                        StaffLoginSessionRegistry.sessionsBySn.values.toList(),
                        StaffLoginSessionRegistry.removedSessionIds.toMap(),
                    )
                }
            }
            // Removes a staff session in a database transaction, then updates memory. Memory
            // changes only when db is the current CoreDatabaseManager database and the registry
            // was initialized for this shop.
            26->{
                val db = this.arg0 as CoreRoomDatabase
                val keysToInsert = this.arg1 as ShopDataScopeToken
                val topItem = this.arg2 as StaffSessionRemovePayload
                db.runInTransaction(CoreAdVideoPlayerLambda2(db, keysToInsert, topItem, 8))
                if (CoreDatabaseManager.database == db) {
                    synchronized(StaffLoginSessionRegistry.registryLock) {
                        val loadedScope = keysToInsert.shopId
                        if (StaffLoginSessionRegistry.initializedShopId == loadedScope) {
                            // A filtered copy replaces the map instead of being mutated in place,
                            // and the removal time is recorded under the session id.
                            StaffLoginSessionRegistry.sessionsBySn =
                                StaffLoginSessionRegistry.sessionsBySn.filterValues { session ->
                                    session.sessionId != topItem.sessionId
                                }
                            StaffLoginSessionRegistry.removedSessionIds += topItem.sessionId to topItem.removedAtMillis
                            // The generation is bumped only when memory actually changed.
                            StaffLoginSessionRegistry.initializationGeneration += 1L
                        }
                    }
                }
                return Unit
            }
            // Runs the check function and the entity write together inside one transaction on db.
            27->{
                val db = this.arg0 as CoreRoomDatabase
                val requireUnchangedEmployee = this.arg1 as () -> Unit
                val value = this.arg2 as CoreKeyValueEntity
                db.runInTransaction(CoreAdVideoPlayerLambda2(requireUnchangedEmployee, db, value, 9))
                return Unit
            }
            // Returns the distinct LAN addresses of other devices in this shop. It reads the
            // stored online-device list and drops rows from other shops, rows with this device's
            // serial number, and rows whose serial number is in the trusted list. The scope token
            // is checked between each step.
            28->{
                val context = this.arg0 as Context
                val token = this.arg1 as ShopDataScopeToken
                val value = this.arg2 as String
                ShopDataScope.requireUnchanged(token)
                val shopId = token.shopId
                val storageName = CoreSyncEnvironment.preferencesName("core_device_online_state_$shopId")
                val preferences = context.applicationContext.getSharedPreferences(storageName, Context.MODE_PRIVATE)
                // A missing preference falls back to an empty JSON array, which yields an empty
                // result.
                val raw = preferences.getString("online_devices", "[]").orEmpty()
                ShopDataScope.requireUnchanged(token)
                val trustedSerialNumbers = foreignSns(context, shopId)
                ShopDataScope.requireUnchanged(token)
                return try {
                    val array = org.json.JSONArray(raw)
                Array(array.length()){it}
                .mapNotNull {index->
                        val item = array.optJSONObject(index)
                        val storedSn = item?.opt("sn") as? String
                        // shop_id may be stored as a number or as text; both "12" and 12 give 12,
                        // while non-numeric text gives null and the row is logged and skipped.
                        val itemShopId = item?.opt("shop_id")?.toString()?.toLongOrNull()
                        if (item == null || storedSn.isNullOrBlank() || itemShopId == null) {
                            Toaster.logSyncFailure(
                                "LanSyncLocator",
                                "跳过无归属探测地址 token=$token index=$index",
                                "row=${array.opt(index)}",
                                IllegalArgumentException("历史探测地址缺少真实SN或店铺"),
                            )
                            return@mapNotNull null
                        }
                        if (itemShopId != shopId || storedSn == value || storedSn in trustedSerialNumbers) {
                            return@mapNotNull null
                        }
                        (item.opt("ip_text") as? String)?.takeIf(String::isNotBlank)
                    }.distinct()
                } catch (error: Exception) {
                    Toaster.logSyncFailure(
                        "LanSyncLocator",
                        "历史探测地址正文读取失败 token=$token excludedSn=$value",
                        raw,
                        error,
                    )
                    // A body that cannot be parsed is logged with its raw text and then rethrown,
                    // so the caller never gets a partial list.
                    throw error
                }.also { ShopDataScope.requireUnchanged(token) }
            }
            else ->{
                // Any classId outside 0 to 28 lands here: the optional function is called with the
                // token and string, and a null function gives an empty list.
                val value = this.arg0 as Function2<ShopDataScopeToken, String, List<*>?>?
                val token = this.arg1 as ShopDataScopeToken
                val db = this.arg2 as String
                return value?.invoke(token, db) ?: emptyList<Any?>()
            }
        }
    }
}
