/*
 * Runs automatic approval and then automatic settlement for H5 orders in the background, keeping
 * at most one processing coroutine per database, shop token and order. schedule registers a
 * Running entry in the shared jobs map, or bumps its request version and wakes it; the launched
 * process loop re-reads order details whenever that version moves, launches approveBatch for each
 * INIT detail, and runs finishOrder one at a time. finishOrder hands unconfirmed settlement to
 * H5ApprovedOrderRecovery. requireActive guards reads and commands, so a changed source, shop
 * scope or write authority aborts the work; jobs and requestVersion are only touched under
 * synchronized(jobs).
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.requireCurrentBackendProjectionAuthority
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * H5 自动审核编排器：同一数据库、门店令牌和订单只保留一条处理任务。
 */
object H5AutomaticApprovalCoordinator {
    /**
     * SupervisorJob keeps one order's failed process coroutine from cancelling the coroutines of
     * other orders; work runs on the IO dispatcher because it does database reads.
     */
    internal val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("H5AutomaticApprovalCoordinator"))
    /**
     * Guarded by synchronized(jobs) everywhere. Entries are removed by the job completion handler
     * or by process itself, and only when the entry still belongs to that job.
     */
    private val jobs =
        mutableMapOf<
            Triple<CoreRoomDatabase, ShopDataScopeToken, Long>,
            Running,
            >()

    /**
     * 对单条明细尝试自动审核；审核命令已提交时返回 true，
     * 不满足条件或失败时返回 false，失败会记录日志。
     */
    private suspend fun approveBatch(
        database: CoreRoomDatabase,
        orderId: Long,
        detailId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource,
    ): Boolean {
        // Declared outside the try so the failure log can include whatever was loaded before the
        // exception.
        var detail: OrderInfoDetailEntity? = null
        var flow: OrderFlowConfigEntity? = null
        return try {
            // Checked before reading, after reading and after submitting, so a scope or authority
            // change between these steps stops the batch.
            requireActive(token, authority, source)
            detail =
                database
                    .orderInfoDetailDao()
                    .getById(detailId, token.shopId)
            // A missing detail is treated as nothing to approve and returns false without logging.
            if (detail == null) {
                return false
            }
            val order =
                database
                    .orderInfoDao()
                    .getByIdForShop(orderId, token.shopId)
            if (order == null) {
                false
            } else {
                flow =
                    database
                        .orderFlowConfigDao()
                        .getById(orderId, token.shopId)
                val payments =
                    database
                        .orderPaymentDao()
                        .getByOrderId(orderId, token.shopId)
                // The reads above can take time, so activity is rechecked before shouldApprove and
                // the command submission.
                requireActive(token, authority, source)
                if (!shouldApprove(order, detail, flow, payments, token.shopId)) {
                    false
                } else {
                    // The submit entry and application context must be installed beforehand; if
                    // they are not, the thrown exception is caught below and the batch returns
                    // false, provided the source is still active.
                    val submit =
                        requireNotNull(OrderApprovalCommands.submit) {
                            "审核命令入口尚未装配"
                        }
                    val context =
                        checkNotNull(CoreDatabaseManager.applicationContext) {
                            "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
                        }
                    val result =
                        submit(
                            database,
                            OrderApprovalCommand(
                                shopId = token.shopId,
                                sourceSn = source.identity.localSn,
                                detailId = detailId,
                                orderId = orderId,
                                approved = true,
                                auditorId = null,
                                auditorName = context.getString(R.string.core_order_automatic_operator),
                                reason = null,
                                confirmedRefunds = emptyMap(),
                                automatic = true,
                            ),
                            token,
                            source,
                        )
                    // A true return means the command was submitted, not that result reports
                    // success; the result is only logged.
                    requireActive(token, authority, source)
                    CoreLogger.i(
                        "H5AutomaticApproval",
                        "自动审核完成 shopId=${token.shopId} orderId=$orderId detailId=$detailId result=$result",
                    )
                    true
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toaster.logSyncFailure(
                "H5AutomaticApproval",
                "自动审核本批失败，保留供下次恢复",
                "orderId=$orderId detailId=$detailId " +
                    "detail=$detail flow=$flow source=${source.identity} authority=$authority",
                e,
            )
            // If the scope or authority changed, the batch ends as cancelled instead of returning
            // false, so the failure stays inside this child job.
            try {
                requireActive(token, authority, source)
            } catch (inactive: Exception) {
                throw CancellationException("自动审核来源已变更").apply { initCause(inactive) }
            }
            false
        }
    }

    /**
     * 审核后尝试自动结算；结算异常时按订单当前状态判断是否已结算，
     * 未确认结算完成时请求独立恢复。
     */
    private suspend fun finishOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource,
        changed: Boolean,
    ) {
        // Failures of requireActive here and at the later checks are not caught, so they propagate
        // to the process scope and end the whole order loop, sibling approvals included.
        requireActive(token, authority, source)
        val completed =
            try {
                AutoSettlementPayment.completeIfEligible(
                    database,
                    orderId,
                    token,
                    source,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toaster.logSyncFailure(
                    "H5AutomaticApproval",
                    "自动结算本次失败，核对正式结果后继续独立补查",
                    "orderId=$orderId changed=$changed " +
                        "source=${source.identity} authority=$authority",
                    e,
                )
                requireActive(token, authority, source)
                // Fallback when settlement threw: the order counts as completed only if it is
                // still present and is a SCAN order of type TAKE_OUT or NO_TABLE_IN whose status
                // is already SETTLE; a missing order gives false.
                database.orderInfoDao().getByIdForShop(orderId, token.shopId)?.let { latest ->
                    ShopScanConfigSource.fromValue(latest.orderSource) == ShopScanConfigSource.SCAN &&
                        OrderType.fromValue(latest.orderType) in setOf(OrderType.TAKE_OUT, OrderType.NO_TABLE_IN) &&
                        latest.orderStatus == "SETTLE"
                } == true
            }
        requireActive(token, authority, source)
        // Whenever completion is not confirmed, recovery is requested; changed marks that
        // approvals actually went through in this round, so the recovery must be authoritative.
        if (!completed) {
            H5ApprovedOrderRecovery.request(
                database,
                orderId,
                token,
                source,
                requiresAuthoritativeRecovery = changed,
            )
        }
    }

    /**
     * Throws from whichever check fails first: source currency, unchanged shop scope, then
     * ServingMaster authority with LOCAL_AUTHORITY mutation mode (an IllegalStateException from
     * check), then backend projection authority.
     */
    internal fun requireActive(
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource,
    ) {
        source.requireCurrent()
        ShopDataScope.requireUnchanged(token)
        check(
            authority is GoodsInventoryWriteAuthority.ServingMaster &&
                OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        )
        requireCurrentBackendProjectionAuthority(token, authority)
    }

    /**
     * 登记订单的自动审核请求：先取消其他来源的任务；同一来源的任务仍在运行时只提升请求版本并唤醒，
     * 否则启动新任务。登记失败时记录日志。
     */
    fun schedule(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource? =
            null,
    ) {
        // The same order under another database instance or token gets its own entry and
        // coroutine.
        val key = Triple(database, token, orderId)
        try {
            val captured =
                source
                    ?: OrderSyncBridge.captureBackendOrderRecoverySource(token)
            captured.requireCurrent()
            // When the captured source carries a publishedSource, that one is used for identity,
            // cancellation and the job.
            val selected = captured.publishedSource ?: captured
            // The chosen source must belong to the same token, otherwise registration fails and is
            // only logged.
            check(selected.identity.token == token)
            synchronized(jobs) {
                requireActive(token, authority, selected)
                // Cancels every registered job whose identity differs, across all databases,
                // tokens and orders, not just this key.
                jobs.values
                    .filterNot { it.identity.equals(selected.identity) }
                    .forEach { it.job.cancel() }
                val existing = jobs[key]
                // A still-active job with the same identity is reused. The bump is done under the
                // lock that process also takes, so process sees the new version on its next pass.
                if (existing?.identity == selected.identity && existing.job.isActive) {
                    existing.requestVersion += 1
                    existing.wakeup.trySend(Unit)
                } else {
                    // CONFLATED collapses many wake signals into one pending element, so trySend
                    // never blocks and repeated requests cost one extra loop pass.
                    val wakeup = Channel<Unit>(Channel.CONFLATED)
                    var running: Running? = null
                    // LAZY start lets running be assigned before process dereferences it with
                    // running!!; starting eagerly could hit a null.
                    val job =
                        scope.launch(start = CoroutineStart.LAZY) {
                            process(
                                database = database,
                                orderId = orderId,
                                token = token,
                                authority = authority,
                                source = selected,
                                running = running!!,
                            )
                        }
                    val created =
                        Running(
                            identity = selected.identity,
                            job = job,
                            wakeup = wakeup,
                        )
                    running = created
                    jobs[key] = created
                    // The handler runs however the job ends (normal, failure or cancellation) and
                    // closes the channel so later trySend calls just fail.
                    job.invokeOnCompletion {
                        wakeup.close()
                        synchronized(jobs) {
                            // Identity check keeps a newer job registered under the same key from
                            // being removed by an older job's completion.
                            if (jobs[key]?.job === job) {
                                jobs.remove(key)
                            }
                        }
                    }
                    // Started while still inside the lock, so a concurrent schedule never sees
                    // this entry as inactive.
                    job.start()
                }
            }
        } catch (e: Exception) {
            Toaster.logSyncFailure(
                "H5AutomaticApproval",
                "自动审核本次未登记，保留正式批次",
                "orderId=$orderId token=$token source=${source?.identity} authority=$authority",
                e,
            )
            Job().apply {
                cancel(
                    CancellationException("自动审核原来源不可用").apply { initCause(e) },
                )
            }
        }
    }

    /**
     * 请求版本变化时重读明细，为每条 INIT 明细启动审核；审核有变化或版本前进时串行执行结算，
     * 直到版本不再变化且没有进行中的任务为止。
     */
    private suspend fun process(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource,
        running: Running,
    ) {
        coroutineScope {
            // Detail id to its running approval job, used so each detail has at most one approval
            // in flight.
            val staffJobs = mutableMapOf<Long, Job>()
            // Atomic because approval children set it while the loop reads and clears it with
            // getAndSet.
            val approvalChanged = AtomicBoolean(false)
            // Version for which settlement was last launched. Starting both at -1 while
            // requestVersion starts at 0 forces a first pass: details are read and settlement is
            // launched at once.
            var lastApprovedVersion = -1L
            var approvedVersion = -1L
            var cashierJob: Job? = null
            while (true) {
                requireActive(token, authority, source)
                val candidateVersion =
                    synchronized(jobs) {
                        running.requestVersion
                    }
                // Details are re-read only when schedule has bumped the version since the last
                // read; wakeups from finished children skip this block.
                if (candidateVersion != approvedVersion) {
                    approvedVersion = candidateVersion
                    val details =
                        database
                            .orderInfoDetailDao()
                            .getByOrderId(orderId, token.shopId)
                    requireActive(token, authority, source)
                    details.forEach { detail ->
                        val detailId = detail.id ?: return@forEach
                        if (detail.approveStatus == "INIT") {
                            val staffJob = staffJobs[detailId]
                            // A detail whose earlier approval finished but is still INIT is
                            // retried only after a version bump, since details are not re-read
                            // otherwise.
                            if (staffJob == null || staffJob.isCompleted) {
                                staffJobs[detailId] =
                                    launch {
                                        if (approveBatch(
                                                database = database,
                                                orderId = orderId,
                                                detailId = detailId,
                                                token = token,
                                                authority = authority,
                                                source = source,
                                            )
                                        ) {
                                            approvalChanged.set(true)
                                        }
                                    }.also { saveJob ->
                                        saveJob.invokeOnCompletion {
                                            running.wakeup.trySend(Unit)
                                        }
                                    }
                            }
                        }
                    }
                }

                // Drops finished approvals so isEmpty below reflects only work still in flight.
                staffJobs.entries.removeAll { entry -> entry.value.isCompleted }
                // Settlement never runs concurrently with itself; while it runs, the loop waits on
                // the channel until its completion handler wakes it.
                if (cashierJob == null || cashierJob!!.isCompleted) {
                    val changed = approvalChanged.getAndSet(false)
                    val currentVersion = approvedVersion
                    // Example: first pass has version 0 against -1, so settlement runs even while
                    // approvals are still running; when an approval then returns true and the
                    // settlement ends, changed is true and settlement runs again with changed =
                    // true.
                    if (lastApprovedVersion != currentVersion || changed) {
                        cashierJob =
                            launch {
                                finishOrder(
                                    database = database,
                                    orderId = orderId,
                                    token = token,
                                    authority = authority,
                                    source = source,
                                    changed = changed,
                                )
                            }.also { completedJob ->
                                completedJob.invokeOnCompletion {
                                    running.wakeup.trySend(Unit)
                                }
                            }
                        // Recorded when launched, not when finished, so the same version does not
                        // trigger a second settlement.
                        lastApprovedVersion = currentVersion
                    } else if (staffJobs.isEmpty()) {
                        // 在锁内确认版本未变后才注销任务，避免漏掉刚登记的新请求
                        val stopped =
                            synchronized(jobs) {
                                // A schedule call that bumped the version after this pass read it
                                // makes stopping refuse, keeping the request from being lost.
                                if (running.requestVersion != approvedVersion) {
                                    false
                                } else {
                                    val key = Triple(database, token, orderId)
                                    if (jobs[key] === running) {
                                        jobs.remove(key)
                                    }
                                    true
                                }
                            }
                        if (stopped) {
                            return@coroutineScope
                        }
                        // Loops straight back instead of waiting, because the new version may have
                        // no pending wake signal left to wait for.
                        continue
                    }
                }
                // Suspends until schedule or a finished child sends a signal; a pending conflated
                // signal returns immediately.
                running.wakeup.receive()
            }
        }
    }

    /**
     * One per registered key; identity decides whether schedule reuses or cancels it, and wakeup
     * is shared with the process loop and its children.
     */
    private class Running(
        val identity: BackendOrderRecoveryIdentity,
        val job: Job,
        val wakeup: Channel<Unit>,
    ) {
        /**
         * Read and written only inside synchronized(jobs), which makes the increments from
         * schedule visible to the loop.
         */
        var requestVersion = 0L
    }
}
