/*
 * Publishes the side effects of a submitted order approval for one detail row. schedule checks the
 * recovery source, builds a task key from shop, database instance and detail, and launches
 * background work that rereads the detail and calls publish. publish runs a fixed, ordered chain
 * of steps, re-validating before and inside each step that the detail row, the parent revision,
 * the source and the shop scope are unchanged. The first failing step is logged and ends the
 * chain. Only a fully completed chain writes the published marker, which later runs read in order
 * to return early.
 */
package com.selvero.xyxpos.sync.order

import kotlin.coroutines.CoroutineContext
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.order.Logger
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducerLambda3
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.data.order.Toaster
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

/** 提交后只运行一条串行副作用链；失败保留本地终态，终态边界通过 DAO 事实源判重。 */
object OrderApprovalPublicationCoordinator {
    /**
     * Supervisor scope on the IO dispatcher, so one failed publication does not cancel the others;
     * each task is launched through this wrapper with a key, a validity check and a failure
     * reporter.
     */
    internal val tasks = Logger(CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("OrderApprovalPublicationCoordinator")))
    /**
     * Gives each database instance a small numeric id for task keys. Weak keys let an entry go
     * once the database is unreachable, and the counter only grows, so ids are not reused. Both
     * fields are touched only inside synchronized(databaseIds).
     */
    private val databaseIds = WeakHashMap<CoreRoomDatabase, Long>()
    private var nextDatabaseId = 0L

    /** 按顺序执行各发布步骤；某步失败时上报并停止，返回是否全部完成。 */
    private suspend fun runPublishSteps(
        steps: List<Pair<String, suspend () -> Unit>>,
        reportFailure: (String, Exception) -> Unit
    ): Boolean = coroutineScope {
        // Steps run strictly in list order, and each must return before the next one starts.
        for ((step, publish) in steps) {
            try {
                publish()
            } catch (e: Exception) {
                // A CancellationException is rethrown only if this coroutine itself is cancelled.
                // Otherwise, for example the batch-changed exception from publishValidateTerminal,
                // it is reported as an ordinary step failure and the chain ends with false.
                if (e is CancellationException) currentCoroutineContext().ensureActive()
                reportFailure(step, e)
                return@coroutineScope false
            }
        }
        true
    }

    /**
     * Registers background publication for a detail and returns without waiting. Any failure
     * before the launch, such as a stale source, a token mismatch or detailId <= 0, is logged and
     * swallowed, so the caller's submission stands.
     */
    fun schedule(
        database: CoreRoomDatabase,
        detailId: Long,
        parentOrderId: Long?,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
    ) {
        try {
            source.requireCurrent()
            // Publication uses the source's published successor when there is one, and that source
            // must carry the same token and also be current.
            val publicationSource = source.publishedSource ?: source
            require(publicationSource.identity.token == token && detailId > 0)
            publicationSource.requireCurrent()
            val databaseId = synchronized(databaseIds) {
                // The first database seen gets id 1 and the next gets 2. With shop 7 and detail
                // 42, the first database's key is approval_terminal_7_1_42, launched as
                // approval_terminal_7_1_42_scan.
                databaseIds.getOrPut(database) { ++nextDatabaseId }
            }
            val taskKey = "approval_terminal_${token.shopId}_${databaseId}_$detailId"
            tasks.launch(
                "${taskKey}_scan",
                database to publicationSource.identity,
                publicationSource::requireCurrent,
                { step: String, failure: Exception ->
                    Toaster.logSyncFailure(
                        "ApprovalPublication",
                        "Publication handoff $step",
                        "detailId=$detailId orderId=$parentOrderId source=${publicationSource.identity} database=${System.identityHashCode(database)}",
                        failure,
                    )
                },
            ) {
                // The body runs later, so the source is checked again and the detail is reread
                // instead of taken from the caller. If the row is missing, nothing is published.
                publicationSource.requireCurrent()
                val detail = database.orderInfoDetailDao().getByIdForPublication(detailId, token.shopId)
                if (detail != null) {
                    // A parent revision is captured only when a parent order id was given; publish
                    // then requires it to stay the same.
                    val parentRevision = parentOrderId?.let {
                        database.orderInfoDetailDao().getApprovalParentRevision(detailId, token.shopId)
                    }
                    publish(database, detail, token, publicationSource, parentRevision)
                }
            }
        } catch (e: Exception) {
            Toaster.logSyncFailure(
                "ApprovalPublication",
                "审核已提交，本次发布未登记，正式终态保留",
                "detailId=$detailId orderId=$parentOrderId token=$token source=${source.identity} database=${System.identityHashCode(database)}",
                e,
            )
        }
    }

    /**
     * The detail and parentRevision passed in are the snapshot that every validateTerminal call
     * compares against, so any later change to the row or the parent revision ends the remaining
     * work.
     */
    internal suspend fun publish(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
        parentRevision: Int?,
    ) {
        // Captured so that nested checks can test cancellation of this same coroutine.
        val execution = currentCoroutineContext()

        fun validateSource() = publishValidateSource(execution, source, token)

        fun validateTerminal() = publishValidateTerminal(database, detail, token, source, parentRevision, execution)

        // The published flag is read between two terminal checks so it matches the snapshot's row
        // state. A change found here throws out of publish instead of being logged as a step
        // failure.
        validateTerminal()
        val shopId = token.shopId
        val detailId = requireNotNull(detail.id)
        val alreadyPublished = database.orderInfoDetailDao().isApprovalTerminalPublished(detailId, shopId)
        validateTerminal()
        // The marker written at the end of a completed run turns repeat schedules into a no-op.
        if (alreadyPublished) return
        val orderId = requireNotNull(detail.orderId)
        val status = requireNotNull(OrderApprovalStatus.fromValue(detail.approveStatus))
        val approved = status.approved
        val sourceSn = detail.sourceSn
        // The remark is passed on as the reason only for a non-approved status.
        val reason = if (!approved) detail.remark else null
        // Rejected requires both the first-H5 rule, applied over the statuses of all detail rows
        // of the order, and the parent order itself being in REFUSE.
        val rejected = OrderApprovalManager.shouldMarkFirstH5OrderRejected(
            detail.source,
            sourceSn,
            detail.lotNum,
            status,
            database.orderInfoDetailDao().getByOrderId(orderId, shopId).map { it.approveStatus },
        ) && database.orderInfoDao().getByIdForShop(orderId, shopId)?.orderStatus == "REFUSE"
        // The revision is advanced before any step runs, so this happens even when the chain later
        // stops.
        OrderSyncBridge.advanceOrderRevision(listOf(orderId), shopId)
        validateTerminal()

        // The first three steps only re-validate, which gives named points where a changed row
        // ends the chain.
        val completed = runPublishSteps(
            listOf(
                "queue" to suspend {
                    validateTerminal()
                },
                "local_projection" to suspend {
                    validateTerminal()
                },
                "order_dispatch" to suspend {
                    validateTerminal()
                },
                "desk_projection" to suspend {
                    validateTerminal()
                    val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
                    // Desk status is pushed only for a cancelled or rejected approval whose order
                    // has a desk record; a false result fails the step.
                    if ((status == OrderApprovalStatus.CANCEL || rejected) && order?.deskRecordId != null) {
                        check(OrderSyncBridge.notifyRemoteDeskStatusChangedResult(::validateTerminal)) {
                            "审核终态的本机桌态投影未全部完成 detail=$detail"
                        }
                    }
                    validateSource()
                },
                "continuation" to suspend {
                    validateTerminal()
                    if (approved) {
                        validateTerminal()
                        ShopDataScope.requireUnchanged(token)
                        // Listeners are copied under the lock so they can be called without
                        // holding it.
                        val listeners = synchronized(OrderSyncBridge.approvalResultListeners) {
                            OrderSyncBridge.approvalResultListeners.toList()
                        }
                        var allNotified = true
                        for (listener in listeners) {
                            validateTerminal()
                            // A failing listener is logged and the remaining listeners still run;
                            // the step fails only at the check after all of them. Cancellation is
                            // rethrown instead.
                            try {
                                listener(detailId, true, orderId, token)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                CoreLogger.e(
                                    "OrderSyncBridge",
                                    "approval listener failed shopId=${token.shopId} generation=${token.generation} detailId=$detailId approved=true orderId=$orderId listener=${listener.javaClass.name}",
                                    e,
                                )
                                allNotified = false
                            }
                        }
                        validateTerminal()
                        check(allNotified) { "审核续跑监听未全部完成 detail=$detail" }
                    }
                    validateSource()
                },
                "kds" to suspend {
                    validateTerminal()
                    if (approved) {
                        CoreAppUpdateBusinessWork.track(
                            "shop-transaction token=$token database=${System.identityHashCode(database)}"
                        ) {
                            // For approved details only, the KDS notice is produced inside a Room
                            // transaction after the shop scope is confirmed.
                            database.runInTransaction(Runnable {
                                ShopDataScope.requireUnchanged(token)
                                KdsOrderNoticeProducerLambda3(orderId, detailId, database, token).invoke()
                            })
                        }
                    }
                    validateSource()
                },
                "source_result" to suspend {
                    validateTerminal()
                    val result = OrderSyncTaskService.enqueueApprovalResult(
                        token, sourceSn, status, detailId, database, detail.auditName, orderId, approved, reason,
                    )
                    // A blank message id fails this step only when there is a source serial that
                    // differs from the source's own local serial; otherwise a blank id is
                    // accepted.
                    if (!sourceSn.isNullOrBlank() && sourceSn != source.identity.localSn && result.messageId.isBlank()) {
                        throw IllegalStateException("来源审核结果未可靠入账 detail=$detail result=$result")
                    }
                    validateSource()
                },
                "terminal_status" to suspend {
                    validateTerminal()
                    // recoverLocal is set only for SCAN orders with no source serial. Unlike
                    // source_result, a blank message id always fails this step.
                    val recoverLocal = sourceSn.isNullOrBlank() && detail.source == "SCAN"
                    val result = OrderSyncTaskService.enqueueApprovalStatusChanged(
                        token, detailId, orderId, status, database, detail.auditName, recoverLocal, approved, reason,
                    )
                    check(result.messageId.isNotBlank()) { "审核终态未可靠入账 detail=$detail result=$result" }
                    validateSource()
                },
            ),
        ) { step, failure -> logFailure(step, detail, source, failure) }

        // Only a complete chain writes the marker. After a failure, the next scheduled run starts
        // again from the first step.
        if (completed) {
            validateSource()
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(database)}"
            ) {
                // The scope, source and row are re-checked inside the same transaction as the
                // write, so the marker is not written for a row that changed.
                database.runInTransaction(Runnable {
                    ShopDataScope.requireUnchanged(token)
                    validateSource()
                    validateTerminal()
                    database.orderInfoDetailDao().markApprovalTerminalPublished(detailId, token.shopId, status.name)
                })
            }
        }
    }

    /** The source check of a publication: still active, source current, shop scope unchanged. */
    internal fun publishValidateSource(
        execution: CoroutineContext,
        source: BackendOrderRecoverySource,
        token: ShopDataScopeToken,
    ) {
        // Throws if the coroutine was cancelled, the source is no longer current, or the shop
        // scope has changed.
        execution.ensureActive()
        source.requireCurrent()
        ShopDataScope.requireUnchanged(token)
    }

    /** The terminal check of a publication: the detail row and its parent revision are unchanged. */
    internal fun publishValidateTerminal(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
        parentRevision: Int?,
        execution: CoroutineContext,
    ) {
        fun validateSource() = publishValidateSource(execution, source, token)
        validateSource()
        val dao = database.orderInfoDetailDao()
        // Compared by equals against the snapshot; a deleted row reads as null and also counts as
        // changed.
        val current = dao.getByIdForPublication(requireNotNull(detail.id), token.shopId)
        if (current != detail) {
            throw CancellationException(
                "审核正式批次已变化 expected=$detail actual=$current source=${source.identity}"
            )
        }
        // The revision is checked only when one was captured at scheduling.
        if (parentRevision != null &&
            dao.getApprovalParentRevision(requireNotNull(detail.id), token.shopId) != parentRevision
        ) {
            throw CancellationException(
                "审核父订单正式版本已变化 detail=$detail expectedRevision=$parentRevision source=${source.identity}"
            )
        }
        // The source is checked on both sides of the database reads.
        validateSource()
    }

    /**
     * Reports the failing step together with the full detail serialised to JSON by fastjson.
     */
    internal fun logFailure(
        step: String,
        detail: OrderInfoDetailEntity,
        source: BackendOrderRecoverySource,
        failure: Exception,
    ) {
        Toaster.logSyncFailure(
            "ApprovalPublication",
            "审核提交后本项结束，保留正式终态供下次恢复",
            "step=$step source=${source.identity} detail=${JSON.toJSONString(detail)}",
            failure,
        )
    }
}
