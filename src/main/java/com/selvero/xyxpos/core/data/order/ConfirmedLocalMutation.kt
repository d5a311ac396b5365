package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusApiService
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.GoodsManageApiService
import com.selvero.xyxpos.core.data.payment.PaymentApiService
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.order.OrderMutationCodecLambda
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The order-mutation journal. A mutation is prepared as a SQL plan with row guards, saved as a
 * journal under [planKey], confirmed request by request on the backend and only then committed
 * locally; what could not be confirmed goes to [OfflineMutationRequestQueue] when the device may
 * work offline. Saved journals are replayed by the recovery worker after a crash or a failure.
 */
object ConfirmedLocalMutation {

    /**
     * Serializes mutations. [withLifecycle] holds the read side of [printer] for the whole block
     * and the mutex [tag] while it writes; a handoff takes the write side and then the mutex, so
     * it waits for every running mutation. [network] lets go of the mutex while the block waits on
     * the network or on another flush, and takes it back afterwards.
     */
    class ExecutionGate {
        val tag: Any = ReentrantLock()
        val printer: Any = ReentrantReadWriteLock()

        inline fun <T> withLifecycle(block: () -> T): T {
            val lifecycle = (printer as ReentrantReadWriteLock).readLock()
            val mutex = tag as ReentrantLock
            lifecycle.lockInterruptibly()
            try {
                mutex.lockInterruptibly()
                try {
                    return block()
                } finally {
                    mutex.unlock()
                }
            } finally {
                lifecycle.unlock()
            }
        }

        inline fun <T> network(block: () -> T): T {
            val mutex = tag as ReentrantLock
            var holds = 0
            while (mutex.isHeldByCurrentThread) {
                mutex.unlock()
                holds++
            }
            try {
                return block()
            } finally {
                repeat(holds) { mutex.lock() }
            }
        }
    }

    /** Scopes whose journals a recovery pass has gone through. */
    class JournalRecovery {
        val finishedScopes = MutableStateFlow<Set<ShopDataScopeToken>>(emptySet())

        fun mergeFinishedScopes(scopes: Set<ShopDataScopeToken>) {
            finishedScopes.update { it + scopes }
        }
    }

    /**
     * The rows that protected pending plans of one shop guard, captured so a caller can check
     * after its writes that no plan came or went meanwhile.
     */
    class ProjectionPendingRows internal constructor(
        private val database: CoreRoomDatabase,
        private val token: ShopDataScopeToken,
        private val captured: Map<String, String>,
    ) {
        fun requireUnchanged() {
            `captureOrderProjectionPendingRows$validate`(database, token)
            if (pendingRows(database, token.shopId) != captured) {
                throw PendingLocalMutationException(
                    IllegalStateException("关联行存在未完成修改 shopId=${token.shopId}"),
                    0,
                )
            }
        }
    }

    internal val preparing = ThreadLocal<Boolean>()

    val executionGate = ExecutionGate()

    val journalRecovery = JournalRecovery()

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("ConfirmedMutation"))

    /** Replays saved journals. */
    val recoveryWorker: MutationRecoveryWorker by lazy {
        MutationRecoveryWorker(scope, recoveryWorkerBlock(4), settingScreenAction(2), kdsStateStoreAction(7))
    }

    /** Sends the requests of the offline queue once the backend is usable. */
    val offlineWorker: MutationRecoveryWorker by lazy {
        MutationRecoveryWorker(scope, offlineRecoveryWorkerBlock(4), settingScreenAction(3), kdsStateStoreAction(8))
    }

    /** Refreshes the goods-inventory cache after a recovery. */
    val cacheWorker: MutationRecoveryWorker by lazy {
        MutationRecoveryWorker(
            scope,
            { database, token, hint -> ShopScopedRefreshAction(database, token, hint).invoke() },
            settingScreenAction(3),
            kdsStateStoreAction(8),
        )
    }

    fun recoveryWorkerBlock(arity: Int): suspend (CoreRoomDatabase, ShopDataScopeToken, () -> Unit) -> Boolean {
        require(arity == 4)
        return { database, token, hint -> recoveryWorkerLambda(database, token, hint) }
    }

    fun offlineRecoveryWorkerBlock(arity: Int): suspend (CoreRoomDatabase, ShopDataScopeToken, () -> Unit) -> Boolean {
        require(arity == 4)
        return offlineRecoveryPass
    }

    /** Runs of one database instance share a claim. */
    fun settingScreenAction(id: Int): (CoreRoomDatabase) -> Any = { database -> System.identityHashCode(database) }

    /** Runs of one shop share a claim. */
    fun kdsStateStoreAction(id: Int): (ShopDataScopeToken) -> Any = { token -> token.shopId }

    fun key(shopId: Long): String = "confirmed_local_mutation:$shopId"

    fun planKey(plan: JSONObject): String =
        "${key(plan.getLongValue("shopId"))}:${requireNotNull(plan.getString("completionId"))}"

    private fun archiveKey(plan: JSONObject): String =
        "confirmed_local_mutation_failed:${plan.getLongValue("shopId")}:${plan.getString("completionId")}"

    fun sqlPort(database: CoreRoomDatabase): ConnectionPool = ConnectionPool(database)

    fun encodePlan(plan: MutationSqlPlan, requests: JSONArray, shopId: Long): JSONObject {
        require(shopId > 0L)
        return JSONObject().apply {
            put("shopId", shopId)
            put("statements", JSONArray().apply {
                plan.statements.forEach { (sql, args) ->
                    add(JSONObject().apply {
                        put("sql", sql)
                        put("args", JSONArray().apply { args.forEach { add(it) } })
                    })
                }
            })
            put("guards", JSONArray().apply {
                plan.guards.forEach { guard ->
                    add(JSONObject().apply {
                        put("query", guard.query)
                        put("before", guard.before)
                        put("after", guard.after)
                    })
                }
            })
            put("requests", JSON.parseArray(requests.toJSONString()))
            put("completed", 0)
            // Orders named by the requests; the caller adds the orders the plan affects.
            put("orders", requests.mapNotNull { (it as? JSONObject)?.getLong("orderId") }.filter { it > 0L }.distinct())
        }
    }

    fun decodeJournal(record: JSONObject): MutationSqlPlan = MutationSqlPlan(
        record.getJSONArray("statements").orEmpty().map { element ->
            val statement = element as JSONObject
            requireNotNull(statement.getString("sql")) to
                statement.getJSONArray("args").orEmpty().toTypedArray<Any?>()
        },
        record.getJSONArray("guards").orEmpty().map { element ->
            val guard = element as JSONObject
            MutationRowGuard(requireNotNull(guard.getString("query")), guard.getString("before"), guard.getString("after"))
        },
    )

    fun logFailure(kind: String, details: JSONObject, failure: Throwable) {
        CoreLogger.e("ConfirmedMutation", "$kind failed details=${details.toJSONString()}", failure)
        CoreErrorLogStore.current()?.event("mutation.failure", "kind=$kind error=$failure")
    }

    fun wakeUp(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        recoveryWorker.request(database, token)
        offlineWorker.request(database, token)
    }

    fun save(journal: JSONObject, db: CoreRoomDatabase, token: ShopDataScopeToken) {
        require(journal.getLongValue("shopId") == token.shopId) { "待确认业务店铺不匹配" }
        ShopDataScope.requireUnchanged(token)
        db.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(planKey(journal), journal.toJSONString()))
    }

    /** A plan whose requests failed outright leaves the journal; it is kept aside for inspection. */
    fun archiveFailedHttpPlan(envelope: JSONObject, database: CoreRoomDatabase, token: ShopDataScopeToken) {
        require(envelope.getLongValue("shopId") == token.shopId)
        val dao = database.coreKeyValueDao()
        database.runInTransaction {
            dao.insertOrReplace(CoreKeyValueEntity(archiveKey(envelope), envelope.toJSONString()))
            dao.deleteByKey(planKey(envelope))
        }
    }

    /** Saved journals of the shop, oldest first; unreadable ones are logged and left out. */
    internal fun journals(database: CoreRoomDatabase, shopId: Long): List<Pair<CoreKeyValueEntity, JSONObject>> =
        database.coreKeyValueDao().getByKeyPrefix("${key(shopId)}:")
            .sortedWith(compareBy({ it.updatedAt }, { it.key }))
            .mapNotNull { entry ->
                try {
                    val journal = JSON.parseObject(entry.value)
                    require(journal.getLongValue("shopId") == shopId)
                    entry to journal
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    logFailure(
                        "journal_corrupt",
                        JSONObject().apply {
                            put("shopId", shopId)
                            put("storageKey", entry.key)
                            put("raw", entry.value)
                        },
                        error,
                    )
                    null
                }
            }

    /** Journals and offline requests of the shop whose rows are still held by an unfinished mutation. */
    fun protectedPendingPlans(database: CoreRoomDatabase, shopId: Long): List<JSONObject> =
        journals(database, shopId).map { it.second } + OfflineMutationRequestQueue.plans(database, shopId).map { it.second }

    fun needsProtection(mutation: JSONObject): Boolean {
        val requests = mutation.getJSONArray("requests").orEmpty()
        return mutation.getBooleanValue("inventoryChanged") &&
            (mutation.getIntValue("completed") < requests.size || mutation.getBooleanValue("remoteAcceptedLocalPending"))
    }

    /** Inventory targets among [targets] that a pending mutation of the shop still holds. */
    fun blockedInventoryReportTargets(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        targets: Set<Pair<String, Long>>,
    ): Set<Pair<String, Long>> {
        val shopId = token.shopId
        ShopDataScope.requireUnchanged(token)
        if (targets.isEmpty()) return emptySet()
        val pending = database.coreKeyValueDao().getByKeyPrefix(key(shopId))
            .filter { it.key == key(shopId) || it.key.startsWith("${key(shopId)}:") } +
            OfflineMutationRequestQueue.entries(database, shopId)
        return pending.flatMap { entry ->
            try {
                val mutation = requireNotNull(JSON.parseObject(entry.value))
                if (!needsProtection(mutation)) return@flatMap emptyList()
                PendingInventoryReportScope.targets(shopId, mutation) { element, error ->
                    logFailure(
                        "inventory_scope",
                        JSONObject().apply {
                            put("shopId", shopId)
                            put("storageKey", entry.key)
                            put("element", element)
                        },
                        error,
                    )
                }.intersect(targets)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logFailure(
                    "inventory_scope",
                    JSONObject().apply {
                        put("shopId", shopId)
                        put("storageKey", entry.key)
                        put("raw", entry.value)
                    },
                    error,
                )
                // An unreadable mutation holds every target back.
                targets
            }
        }.toSet()
    }

    /**
     * The rows of the shop's pending plans that still need protection (needsProtection; an
     * unreadable row counts as one): a plain queued report, such as the one a payment commit adds
     * in its own transaction, is not among them.
     */
    private fun pendingRows(database: CoreRoomDatabase, shopId: Long): Map<String, String> =
        (database.coreKeyValueDao().getByKeyPrefix("${key(shopId)}:") + OfflineMutationRequestQueue.entries(database, shopId))
            .filter { runCatching { needsProtection(JSON.parseObject(it.value)) }.getOrDefault(true) }
            .associate { it.key to it.value }

    fun `captureOrderProjectionPendingRows$validate`(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        check(preparing.get() != true)
        ShopDataScope.requireUnchanged(token)
    }

    fun captureOrderProjectionPendingRows(database: CoreRoomDatabase, token: ShopDataScopeToken): ProjectionPendingRows {
        `captureOrderProjectionPendingRows$validate`(database, token)
        return ProjectionPendingRows(database, token, pendingRows(database, token.shopId))
    }

    /** Runs [block] while no pending mutation of the shop can be saved, sent or committed. */
    fun <T> withPendingRowsProtected(database: CoreRoomDatabase, token: ShopDataScopeToken, block: () -> T): T =
        executionGate.withLifecycle {
            val rows = captureOrderProjectionPendingRows(database, token)
            block().also { rows.requireUnchanged() }
        }

    /** A report of this order that is still queued would be overtaken by a direct one. */
    fun requireNoPendingOrderReport(database: CoreRoomDatabase, shopId: Long, orderId: Long) {
        val pending = protectedPendingPlans(database, shopId).firstOrNull { plan ->
            plan.getJSONArray("requests").orEmpty().any { request ->
                request is JSONObject && request.getString("kind") == "ORDER" &&
                    request.getLongValue("orderId") == orderId &&
                    plan.getJSONArray("requests").indexOf(request) >= plan.getIntValue("completed")
            }
        }
        if (pending != null) {
            throw PendingLocalMutationException(
                IllegalStateException("订单仍有待上报修改 shopId=$shopId orderId=$orderId"),
                0,
            )
        }
    }

    /** The authority the journal was prepared under must still be the one in force. */
    fun requireAuthority(journal: JSONObject, db: CoreRoomDatabase, token: ShopDataScopeToken) {
        require(journal.getLongValue("shopId") == token.shopId) { "待确认业务店铺不匹配" }
        ShopDataScope.requireUnchanged(token)
        MasterBusinessHandoff.requireAvailable()
        // Until the first request is confirmed, the plan stands only for the role and write
        // authority it was prepared under; a host change in between makes it stale.
        if (journal.getIntValue("completed") == 0) {
            check(journal.getBooleanValue("slave") == (OrderSyncBridge.isHostProvider?.invoke() == false)) { "MASTER_CHANGED" }
            check(
                journal.getString("authority") == null ||
                    journal.getString("authority") == JSON.toJSONString(GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId)),
            ) { "MASTER_CHANGED" }
        }
    }

    /** Field patches that stand for the upload payloads of [plan]; null when the plan is no plain field change. */
    fun preparePatches(
        db: CoreRoomDatabase,
        plan: MutationSqlPlan,
        token: ShopDataScopeToken,
        orderIds: List<Long>,
        manualAdditionalFeeIds: Set<Long>,
    ): List<JSONObject>? = OrderPatchPlan.prepare(db, plan, token, orderIds, manualAdditionalFeeIds)

    fun confirmOnBackend(db: CoreRoomDatabase, request: JSONObject, token: ShopDataScopeToken) {
        submitCapturedRequest(request, db, token)
    }

    /**
     * Confirms one captured request on the backend; a backend answer other than success throws
     * [OrderMutationRejectedException].
     */
    fun submitCapturedRequest(request: JSONObject, database: CoreRoomDatabase, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        val kind = request.getString("kind")
        // A request of another shop is never sent under this token.
        require(!request.containsKey("shopId") || request.getLongValue("shopId") == token.shopId) { "待确认业务店铺不匹配" }
        when (kind) {
            "ORDER" -> {
                val result = CapturedRequestAction(database, request, token, 2).invoke() as OrderReportSubmitResult
                if (result.result != OrderReportSyncResult.SYNCED) {
                    throw OrderMutationRejectedException("ORDER_REPORT_${result.result}", result.message, result.result == OrderReportSyncResult.FAILED)
                }
            }
            "CLOSE_ORDER" -> requireBackendSuccess(
                kind,
                CoreNetwork.createService(`OrderCloseRemoteRepository$Api`::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
                    .close(request.getString("body").toRequestBody(CoreRequestBodyFactory.JSON_MEDIA_TYPE)),
            )
            "PATCH" -> requireBackendSuccess(
                kind,
                CoreNetwork.createService(`OrderPatchRemoteRepository$Api`::class.java, CoreNetwork.defaultConfig.defaultBaseUrl).patch(
                    requireNotNull(request.getString("path")),
                    request.getString("body").toRequestBody(CoreRequestBodyFactory.JSON_MEDIA_TYPE),
                ),
            )
            "DESK" -> {
                // A desk change that the backend does not follow is published locally only.
                if (!request.getBooleanValue("reportBackend")) return
                val body = requireNotNull(request.getJSONObject("body"))
                val deskId = requireNotNull(body.getJSONObject("desk")).getLongValue("id")
                require(deskId > 0L)
                val status = requireNotNull(body.getString("status"))
                val api = CoreNetwork.createService(DeskStatusApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
                val record = body.getJSONObject("record")
                requireBackendSuccess(
                    kind,
                    if (record == null) api.changeDeskStatus(deskId, status) else api.changeDeskStatusWithRecord(deskId, status, record),
                )
            }
            "INVENTORY" -> {
                val body = requireNotNull(request.getJSONObject("body"))
                require(body.getLongValue("deptId") == token.shopId)
                requireBackendSuccess(
                    kind,
                    CoreNetwork.createService(GoodsManageApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
                        .setInventory(body.toJavaObject(GoodsInventoryUpdateRequest::class.java)),
                )
            }
            "PAYMENT_CANCEL" -> {
                val paymentId = request.getLongValue("paymentId")
                require(paymentId > 0L)
                requireBackendSuccess(
                    kind,
                    CoreNetwork.createService(PaymentApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
                        .cancelPay(paymentId),
                )
            }
            else -> throw IllegalArgumentException("未知待确认业务 kind=$kind")
        }
        ShopDataScope.requireUnchanged(token)
    }

    private fun requireBackendSuccess(kind: String, single: Single<ResponseBody>) {
        val text = single.timeout(10L, TimeUnit.SECONDS).blockingGet().use { it.string() }
        val response = JSON.parseObject(text)
        if (response == null || response.getIntValue("code") != 1) {
            throw OrderMutationRejectedException("BACKEND_REJECTED_$kind", response?.getString("msg").orEmpty())
        }
    }

    fun finish(database: CoreRoomDatabase, envelope: JSONObject, token: ShopDataScopeToken, completionHint: () -> Unit): Long =
        OrderMutationCodecLambda(database, envelope, token, false, completionHint).invoke() as Long

    /**
     * A transport failure of an offline-capable plan lets the plan commit locally first; its
     * requests go to the offline queue. Any other failure is rethrown.
     */
    fun finishTracedDeferTransportFailure(
        journal: JSONObject,
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        blockingFailure: Ref.BooleanRef,
        error: Exception,
    ) {
        CoreErrorLogStore.current()?.event(
            "mutation.transport_failure",
            "completionId=${journal.getString("completionId")} completed=${journal.getIntValue("completed")} error=$error",
        )
        if (error is CancellationException || error is OrderMutationRejectedException || !journal.getBooleanValue("allowOffline")) {
            throw error
        }
        blockingFailure.element = true
        journal.put("localFirst", true)
        journal.put("error", error.toString())
        save(journal, db, token)
    }

    fun <T> runShopTransaction(db: CoreRoomDatabase, token: ShopDataScopeToken, validate: () -> Unit, block: () -> T): T =
        db.runInTransaction(
            Callable {
                validate()
                ShopDataScope.requireUnchanged(token)
                block()
            },
        )

    /**
     * Applies the plan's statements after the guarded rows are checked once more, hands what
     * the backend did not confirm to the offline queue and drops the journal.
     */
    fun commitConfirmedOnly(
        db: CoreRoomDatabase,
        journal: JSONObject,
        token: ShopDataScopeToken,
        requests: JSONArray,
        blockingFailure: Ref.BooleanRef,
        recovering: Boolean,
    ) {
        check(db.inTransaction())
        val plan = decodeJournal(journal)
        ConnectionPool(sqlPort(db), 2).requireShopScope(plan, token.shopId)
        ConnectionPool(sqlPort(db), 2).requireOriginalBaseline(plan)
        val writable = db.openHelper.writableDatabase
        plan.statements.forEach { (sql, args) -> writable.execSQL(sql, args) }
        val completed = journal.getIntValue("completed")
        if (completed < requests.size) {
            // Only an offline-capable plan may commit before every request is confirmed.
            check(blockingFailure.element && journal.getBooleanValue("allowOffline")) { "MUTATION_NOT_CONFIRMED" }
            OfflineMutationRequestQueue.enqueueCommitted(db, journal, token, null)
        }
        // What the backend has not confirmed yet is shown from the local rows.
        journal.put("publishLocalProjection", completed < requests.size)
        db.coreKeyValueDao().deleteByKey(planKey(journal))
        CoreLogger.i(
            "ConfirmedMutation",
            "committed completionId=${journal.getString("completionId")} shopId=${token.shopId} " +
                "completed=$completed requests=${requests.size} recovering=$recovering",
        )
    }

    /** Tells listeners about the orders and desks a committed plan changed. */
    fun publishAfterCommit(database: CoreRoomDatabase, envelope: JSONObject, token: ShopDataScopeToken, commitCostMs: Long) {
        CoreLogger.d("Order.Timing", "phase=formal_commit costMs=$commitCostMs")
        val orders = envelope.getJSONArray("orders").orEmpty().map { it.toString().toLong() }
        val deskPublications = envelope.getJSONArray("deskPublications").orEmpty()
        if (deskPublications.isNotEmpty()) DeskMutationPublicationStore.request(database, token)
        ConfirmedMutationCallback(database, token) {}.invoke(envelope.getBooleanValue("publishLocalProjection"))
        OrderSyncBridge.notifyOrdersChangedInternal(database, token, orders) {}
        if (envelope.getBooleanValue("localFirst")) wakeUp(database, token)
    }

    /** Replays every saved journal whose scope [authorize] accepts. */
    fun recover(database: CoreRoomDatabase, authorize: (ShopDataScopeToken) -> Boolean) {
        val token = ShopDataScope.captureTokenOrNull() ?: return
        if (!authorize(token)) return
        journals(database, token.shopId).forEach { (entry, journal) ->
            try {
                CoreAppUpdateBusinessWork.track("confirmed-mutation-recovery key=${entry.key}") {
                    OrderMutationCodecLambda(database, journal, token, true, {}).invoke()
                }
                publishAfterCommit(database, journal, token, 0L)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logFailure(
                    "recover",
                    JSONObject().apply {
                        put("shopId", token.shopId)
                        put("storageKey", entry.key)
                    },
                    error,
                )
                // Nothing of a plan that failed before its first confirmation reached the
                // backend; it is set aside like a failed submit instead of blocking its rows.
                if (journal.getIntValue("completed") == 0 && !journal.getBooleanValue("remoteAcceptedLocalPending")) {
                    archiveFailedHttpPlan(journal, database, token)
                } else {
                    throw error
                }
            }
        }
    }

    fun drainOfflineRecovery(database: CoreRoomDatabase, token: ShopDataScopeToken, completionHint: () -> Unit): Boolean =
        ShopScopedRefreshAction(completionHint, token, database).invoke() as Boolean

    /** Queues the report of an order a payment committed, inside the payment's transaction. */
    fun enqueueCommittedPaymentReport(orderId: Long, database: CoreRoomDatabase, token: ShopDataScopeToken, scopeIdentity: Any) {
        check(database.inTransaction())
        val bundle = requireNotNull(OrderSnapshotBatchLoader(listOf(orderId), token, LocalTableOrderRepository({ database }), false).call().bundlesByOrderId[orderId])
        val report = OrderReportRemoteRepository.prepareSubmission(database, bundle, token)
        val request = JSONObject().apply {
            put("kind", "ORDER")
            put("orderId", orderId)
            put("body", report.body)
        }
        OfflineMutationRequestQueue.enqueueCommitted(
            database,
            JSONObject().apply {
                put("shopId", token.shopId)
                put("completionId", "payment:$scopeIdentity:$orderId")
                put("requests", JSONArray().apply { add(request) })
                put("completed", 0)
                put("orders", JSONArray().apply { add(orderId) })
                put("statements", JSONArray())
                put("guards", JSONArray())
            },
            token,
            null,
        )
    }

    /** Refreshes the approval queue's view of a committed detail once the commit has returned. */
    fun deferCommittedViewRefresh(detailId: Long, database: CoreRoomDatabase, token: ShopDataScopeToken) {
        scope.launch {
            if (ShopDataScope.captureTokenOrNull() != token) return@launch
            // The detail's committed state is read again, so the queue drops or shows it as stored.
            OrderApproveQueueManager.refreshImportedLocalSnapshot(token)
            OrderApproveQueueManager.refreshCurrentAndCount()
        }
    }

    /**
     * Runs [block] as one confirmed local mutation: inside a shop transaction, after the
     * repository's execution check.
     */
    fun <T> runPrepared(
        database: CoreRoomDatabase,
        shopDataScopeToken: ShopDataScopeToken,
        validateExecution: () -> Unit,
        durablePersistence: Boolean = false,
        orderFlowChange: Boolean = false,
        goodsAdded: Boolean = false,
        block: (CoreRoomDatabase, ShopDataScopeToken) -> T,
    ): T {
        check(preparing.get() != true)
        MasterBusinessHandoff.requireAvailable()
        return executionGate.withLifecycle { CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$shopDataScopeToken database=${System.identityHashCode(database)}",
        ) {
            runShopTransaction(database, shopDataScopeToken, validateExecution) {
                block(database, shopDataScopeToken).also {
                    if (durablePersistence || orderFlowChange || goodsAdded) {
                        CoreErrorLogStore.current()?.event(
                            "mutation.prepared_commit",
                            "durable=$durablePersistence orderFlow=$orderFlowChange goodsAdded=$goodsAdded",
                        )
                    }
                }
            }
        } }.also {
            if (goodsAdded) cacheWorker.request(database, shopDataScopeToken)
        }
    }

    fun <T> run(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit,
        block: () -> T,
    ): T = executionGate.withLifecycle { runShopTransaction(database, token, validateExecution, block) }
}
