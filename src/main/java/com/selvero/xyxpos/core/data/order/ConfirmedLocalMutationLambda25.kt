/*
 * Prepares a confirmed local mutation and then submits it. runSerialized checks the shop scope and
 * the preparing flag, then runs the caller's block, inside a Room transaction when asked to. It
 * returns right away if the block produced no SQL statements. finish validates the plan against
 * shop scope, baseline and overlapping pending plans, then builds a JSON envelope of flags for
 * ConfirmedLocalMutation.finish. On failure finish either archives the envelope or saves it for a
 * later wake-up. On success it publishes after commit.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.overlaps
import com.selvero.xyxpos.core.data.order.EdgeToEdgeBase
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.core.network.CoreRequestBudget
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

/** Prepares a confirmed local mutation and submits its SQL plan; returns the prepared value. */
internal fun <R> ConfirmedLocalMutation.runSerialized(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    transactional: Boolean,
    onlineOnly: Boolean,
    completionHint: () -> Unit,
    offlineRecoveryDrain: Boolean,
    block: (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<R>,
): R {
    // completionHint runs here, after preparation and again at the start of finish, and returns
    // nothing, so it can only affect the flow by throwing or by side effects.
    completionHint()
    // Precondition: this must not run inside an open database transaction or while preparation is
    // already under way; either case throws IllegalStateException.
    check(!database.inTransaction() && preparing.get() != true)
    ShopDataScope.requireUnchanged(token)
    MasterBusinessHandoff.requireAvailable()
    // The authority is serialized before preparation, so the envelope records the authority as it
    // stood when the mutation began.
    val authority = JSON.toJSONString(GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId))
    // isSlave is true only when a host provider exists and returns false; a null provider gives
    // false.
    val isSlave = OrderSyncBridge.isHostProvider?.invoke() == false
    try {
        val prepareStarted = System.nanoTime()
        CoreErrorLogStore.current()?.event("mutation.prepare.begin", "shopId=${token.shopId}")
        preparing.set(true)
        val prepared = try {
            ShopDataScope.requireUnchanged(token)
            // In a transaction, the rows the block writes roll back if it throws; without one,
            // there is no rollback.
            if (transactional) {
                database.runInTransaction(
                    Callable {
                        block(token, PreparedMutationRows(sqlPort(database)))
                    },
                )
            } else {
                block(token, PreparedMutationRows(sqlPort(database)))
            }.also {
                // The scope is checked again after the block, so a shop change during preparation
                // aborts before anything is submitted.
                ShopDataScope.requireUnchanged(token)
                completionHint()
            }
        } finally {
            preparing.remove()
        }
        CoreLogger.d("Order.Timing", "phase=memory_prepare costMs=${(System.nanoTime() - prepareStarted) / 1_000_000}")
        val plan = prepared.rows
        CoreErrorLogStore.current()?.event(
            "mutation.prepare.end",
            "costMs=${(System.nanoTime() - prepareStarted) / 1_000_000} statements=${plan.statements.size} requests=${prepared.requests.size}",
        )
        // An empty plan skips validation, submission and publishing, and the prepared value is
        // returned as is.
        if (plan.statements.isEmpty()) return prepared.value
        return CoreErrorLogStore.sync("mutation.full_submit", "") {
            finish(
                database = database,
                token = token,
                plan = plan,
                prepared = prepared,
                authority = authority,
                isSlave = isSlave,
                onlineOnly = onlineOnly,
                offlineRecoveryDrain = offlineRecoveryDrain,
                completionHint = completionHint,
            )
        }
    } finally {
        // The inner finally has already cleared the flag on every path past the set, so this
        // clears it again whatever way the function exits.
        preparing.remove()
    }
}

/** Validates the prepared plan, submits it and publishes the committed result. */
private fun <R> finish(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    plan: MutationSqlPlan,
    prepared: PreparedLocalMutation<R>,
    authority: String,
    isSlave: Boolean,
    onlineOnly: Boolean,
    offlineRecoveryDrain: Boolean,
    completionHint: () -> Unit,
): R {
    completionHint()
    ShopDataScope.requireUnchanged(token)
    val validateStarted = System.nanoTime()
    CoreErrorLogStore.current()?.event("mutation.validate.begin", "")
    // Both checks run before the overlap scan, so a plan that fails them is rejected before any
    // pending journal is decoded.
    ConnectionPool(ConfirmedLocalMutation.sqlPort(database), 2).requireShopScope(plan, token.shopId)
    ConnectionPool(ConfirmedLocalMutation.sqlPort(database), 2).requireOriginalBaseline(plan)
    val shopId = token.shopId
    if (plan.statements.isNotEmpty()) {
        // The first protected pending plan whose decoded journal overlaps this plan aborts the
        // submission.
        val overlapping = ConfirmedLocalMutation.protectedPendingPlans(database, shopId).firstOrNull { pending ->
            overlaps(plan, ConfirmedLocalMutation.decodeJournal(pending))
        }
        if (overlapping != null) {
            throw PendingLocalMutationException(
                IllegalStateException(
                    "关联行存在未完成修改 shopId=$shopId candidate=$plan pending=${overlapping.toJSONString()}",
                ),
                0,
            )
        }
    }
    CoreLogger.d("Order.Timing", "phase=plan_validation costMs=${(System.nanoTime() - validateStarted) / 1_000_000}")
    val envelope = ConfirmedLocalMutation.encodePlan(plan, prepared.requests, token.shopId).apply {
        put("deskPublications", prepared.deskPublications)
        prepared.diningQueueTicketId?.let { put("diningQueueTicketId", it) }
        put("inventoryChanged", prepared.inventoryChanged)
        // Every affected order id must be positive, or require throws before the envelope is
        // finished.
        require(prepared.affectedOrderIds.all { it > 0L })
        // Order ids merge with distinct, which keeps first occurrences, so [5, 7] plus [7, 9]
        // gives [5, 7, 9].
        put("orders", getJSONArray("orders").map { it.toString().toLong() }
            .plus(prepared.affectedOrderIds)
            .distinct()
        )
    }
    CoreErrorLogStore.current()?.event("mutation.validate.end", "costMs=${(System.nanoTime() - validateStarted) / 1_000_000}")
    envelope["completionId"] = UUID.randomUUID().toString()
    CoreErrorLogStore.current()?.event("mutation.plan_created", "completionId=${envelope.getString("completionId")} shopId=${token.shopId}")
    envelope["authority"] = authority
    envelope["slave"] = isSlave
    envelope["paymentNeutral"] = !prepared.affectsPaymentBasis
    // allowOffline is true only when the host provider returns true and the call is not
    // onlineOnly, and a recovery drain requires it.
    envelope["allowOffline"] = OrderSyncBridge.isHostProvider?.invoke() == true && !onlineOnly
    check(!offlineRecoveryDrain || envelope.getBooleanValue("allowOffline"))
    // Example: if allowOffline is true, there is no drain and the backend can be reached, then
    // localFirst is false.
    envelope["localFirst"] = envelope.getBooleanValue("allowOffline") && (offlineRecoveryDrain || !CoreOnlineCapability.canAttemptBackend())
    val completedEntityId = try {
        if (envelope.getBooleanValue("allowOffline")) {
            // Offline-capable submissions run with a 5 s request budget.
            val previousDeadline = CoreRequestBudget.deadline.get()
            CoreRequestBudget.deadline.set(CoreRequestBudget.endingAt(5000L))
            try {
                ConfirmedLocalMutation.finish(database, envelope, token, completionHint)
            } finally {
                // The caller's earlier deadline is restored even when the submission throws, so
                // the 5 s budget never outlives this call.
                CoreRequestBudget.deadline.set(previousDeadline)
            }
        } else {
            ConfirmedLocalMutation.finish(database, envelope, token, completionHint)
        }
    } catch (error: Throwable) {
        ConfirmedLocalMutation.logFailure("submit", envelope, error)
        // A cancellation is logged and rethrown without archiving or saving the envelope.
        if (error is CancellationException) throw error
        else {
            val remoteAcceptedLocalPending = error is OrderReportAcknowledgementPersistenceException
            if (remoteAcceptedLocalPending) envelope["remoteAcceptedLocalPending"] = true

            val completed = envelope.getIntValue("completed")
            val total = envelope.getJSONArray("requests").size
            // Example: 2 of 3 requests completed, then an HTTP failure with no confirmed
            // completion, so the plan is archived and the error rethrown.
            if (!remoteAcceptedLocalPending && completed < total && _Util.isHttpRequestFailure(error) && !EdgeToEdgeBase.hasConfirmedMutationCompletion(envelope)) {
                envelope["error"] = error.toString()
                ConfirmedLocalMutation.archiveFailedHttpPlan(envelope, database, token)
                throw error
            } else if (EdgeToEdgeBase.hasConfirmedMutationCompletion(envelope)) {
                envelope["error"] = error.message.orEmpty()
                ConfirmedLocalMutation.save(envelope, database, token)
                ConfirmedLocalMutation.wakeUp(database, token)
                throw PendingLocalMutationException(error, true)
            } else {
                envelope["error"] = error.toString()
                ConfirmedLocalMutation.archiveFailedHttpPlan(envelope, database, token)
                throw error
            }
        }
    }
    // The snapshot falls back to the prepared value, and a capture is seeded only if it belongs to
    // this exact database instance and token.
    val committedOrderSnapshot = prepared.committedOrderSnapshot ?: prepared.value
    val capture = OrderCommittedSnapshotCapture.current.get()
        ?.takeIf { it.database === database && it.token == token }
    if (capture != null) {
        // A snapshot that is not an OrderSyncBundle seeds null.
        capture.seed = committedOrderSnapshot as? OrderSyncBundle
    }
    ConfirmedLocalMutation.publishAfterCommit(database, envelope, token, completedEntityId)
    // The prepared value is returned, not completedEntityId, which is used only for publishing.
    return prepared.value
}
