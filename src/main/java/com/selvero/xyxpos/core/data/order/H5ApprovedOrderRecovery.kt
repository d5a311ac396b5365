/*
 * Runs background reconciliation of an order after approval. request checks the recovery source
 * and token, then hands a job to tasks; the job calls recover with the published source bound to
 * the running coroutine. recover makes up to MAX_ATTEMPTS passes. Each pass re-reads the order,
 * its flow config, details and payments for the shop, and stops early when the order is missing,
 * terminal, offline or not eligible. Otherwise it refreshes backend facts through
 * OrderApproveQueueManager. source.requireCurrent() is checked between reads and writes, so a
 * stale source aborts the work.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object H5ApprovedOrderRecovery {
    private const val TAG = "H5ApprovedOrderRecovery"
    private const val MAX_ATTEMPTS = 3
    private const val RETRY_DELAY_MS = 500L
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and every job runs on
     * Dispatchers.IO.
     */
    val tasks = Logger(CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName(TAG)))

    fun request(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
        requiresAuthoritativeRecovery: Boolean,
    ) {
        // Any exception from validation or registration is logged and swallowed, so the caller
        // never sees it.
        try {
            source.requireCurrent()
            // Falls back to the given source when it has no published source.
            val publishedSource = source.publishedSource ?: source
            val identity = publishedSource.identity
            // If the token does not match the source identity or orderId is zero or negative, this
            // throws IllegalArgumentException, which is logged at 58 as not registered.
            require(identity.token == token && orderId > 0L)
            tasks.launch(
                database to orderId,
                identity,
                { publishedSource.requireCurrent() },
                { _, reason ->
                    CoreLogger.e(
                        TAG,
                        "审核后结算核对失败，保留原订单供下次恢复 orderId=$orderId source=${publishedSource.identity}",
                        reason,
                    )
                },
            ) {
                // requiresAuthoritativeRecovery decides only whether the first attempt does a full
                // detail fetch.
                recover(
                    orderId = orderId,
                    database = database,
                    source = publishedSource.forExecution(currentCoroutineContext()),
                    refreshApprovedFacts = requiresAuthoritativeRecovery,
                )
            }
        } catch (reason: Exception) {
            CoreLogger.e(
                TAG,
                "审核后结算核对未登记 orderId=$orderId token=$token source=${source.identity}",
                reason,
            )
        }
    }

    private suspend fun recover(
        orderId: Long,
        database: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        refreshApprovedFacts: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            val sourceToken = source.identity.token
            val shopId = sourceToken.shopId
            // A return@withContext ends the whole recovery, while reaching the end of the block
            // moves on to the next attempt.
            repeat(MAX_ATTEMPTS) { index ->
                val attemptNumber = index + 1
                source.requireCurrent()
                // An order not found for this shop ends recovery silently.
                val order = database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return@withContext
                val mode = order.orderMode
                // Only attempt 1 can be authoritative. For example, with refreshApprovedFacts
                // true, attempt 1 calls fetchAndSaveOrderDetail and attempts 2 and 3 call
                // refreshBackendOrderFacts.
                val attemptAuthoritativeRecovery = refreshApprovedFacts && attemptNumber == 1
                // The authoritative attempt skips the terminal-status check, so a terminal order
                // can still be refreshed once.
                if (!attemptAuthoritativeRecovery) {
                    val status = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
                    if (status in OrderLifecycleStatus.terminalStatuses) return@withContext
                }
                val flowConfig = database.orderFlowConfigDao().getById(orderId, shopId)
                val facts = database.orderInfoDetailDao().getByOrderId(orderId, shopId)
                val approvedPaymentFacts = database.orderPaymentDao().getByOrderId(orderId, shopId)
                val payAmount = order.payAmount
                source.requireCurrent()
                // Reconciliation needs all of these: a non-offline order, a payAmount, at least
                // one SCAN detail without sourceSn, and canAutomaticallySettle accepting
                // autoSettle, receptionPay, whether payments summarize to PAID, and the approve
                // statuses.
                val shouldReconcile = mode != "OFFLINE" &&
                    payAmount != null &&
                    facts.isNotEmpty() &&
                    facts.any { fact ->
                        ShopScanConfigSource.fromValue(fact.source) == ShopScanConfigSource.SCAN &&
                            fact.sourceSn.isNullOrBlank()
                    } &&
                    CursorUtil.canAutomaticallySettle(
                        flowConfig?.autoSettle,
                        order.receptionPay,
                        OrderPaymentSummaryPolicy.summarize(
                            approvedPaymentFacts,
                            payAmount,
                            OrderPaymentSummaryPolicy.DEFAULT_EPSILON,
                        ).status == OrderAggregatePaymentStatus.PAID,
                        facts.map { it.approveStatus },
                    )
                // Because && binds tighter than ||, an authoritative attempt ignores
                // shouldReconcile but still stops for OFFLINE orders or orders with no details.
                if (!attemptAuthoritativeRecovery && !shouldReconcile || mode == "OFFLINE" || facts.isEmpty()) {
                    return@withContext
                }
                // This is checked again here because an authoritative attempt reached this line
                // without requiring shouldReconcile.
                val shouldCompleteOrigin = facts.any { fact ->
                    ShopScanConfigSource.fromValue(fact.source) == ShopScanConfigSource.SCAN &&
                        fact.sourceSn.isNullOrBlank()
                }
                // 每条明细都必须属于本订单和本门店
                if (!shouldCompleteOrigin || facts.any {
                        it.orderId != orderId || it.deptId != shopId
                    }
                ) return@withContext
                try {
                    val result = if (attemptAuthoritativeRecovery) {
                        val authorityMode = OrderSyncBridge.resolveOrderMutationAuthority(sourceToken)
                        val currentAuthority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
                        // Throws when the mode is not LOCAL_AUTHORITY or the authority is
                        // Unavailable. The catch at 159 logs it, and the next attempt is
                        // non-authoritative.
                        val authority = requireNotNull(
                            currentAuthority.takeIf {
                                authorityMode == OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
                                    it !is GoodsInventoryWriteAuthority.Unavailable
                            },
                        )
                        // The shop scope must still match the token before detail data is fetched
                        // and saved.
                        ShopDataScope.requireUnchanged(sourceToken)
                        OrderApproveQueueManager.fetchAndSaveOrderDetail(
                            database,
                            orderId,
                            "",
                            authority,
                            true,
                            source,
                        )
                    } else {
                        OrderApproveQueueManager.refreshBackendOrderFacts(
                            database,
                            orderId,
                            source,
                            true,
                            false,
                        )
                    }
                    source.requireCurrent()
                    CoreLogger.i(
                        TAG,
                        "审核后结算核对 orderId=$orderId attempt=$attemptNumber source=${source.identity} result=$result",
                    )
                    // Re-reads the order after the refresh. A missing or terminal order ends
                    // recovery, while any other status falls through to a retry.
                    val refreshed = database.orderInfoDao().getByIdForShop(orderId, shopId)
                    source.requireCurrent()
                    if (refreshed == null) return@withContext
                    val refreshedStatus = OrderLifecycleStatus.requireFromStorageValue(refreshed.orderStatus)
                    if (refreshedStatus in OrderLifecycleStatus.terminalStatuses) return@withContext
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (reason: Exception) {
                    CoreLogger.e(
                        TAG,
                        "审核后结算本次核对失败 orderId=$orderId attempt=$attemptNumber source=${source.identity}",
                        reason,
                    )
                    // If the source is no longer current, this throws out of recover and ends all
                    // remaining attempts.
                    source.requireCurrent()
                }
                if (attemptNumber < MAX_ATTEMPTS) {
                    // Linear backoff: waits 500 ms after attempt 1 and 1000 ms after attempt 2,
                    // with no wait after attempt 3.
                    delay(RETRY_DELAY_MS * attemptNumber)
                }
            }
            // Reached only when all three attempts finished without an early return, leaving the
            // order as it is.
            CoreLogger.w(
                TAG,
                "审核后结算本轮核对结束，保留正式PAY/PASS等待下次恢复 orderId=$orderId source=${source.identity}",
            )
        }
    }

}
