/*
 * Compensates an order mutation that has already been committed and then persists its
 * acknowledgement, checking before each step that the caller is still current. If either step
 * fails with anything but cancellation, an outgoing retry is scheduled for the envelope's command
 * and the original exception is rethrown.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.sync.order.NodeChain
import com.selvero.xyxpos.sync.order.OrderMutationEnvelope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * The member of PosApplicationOnCreate22Task that nothing calls, kept word for word: the
 * master's compensation and acknowledgement of a committed order mutation, written against
 * another version of the sync service (its compensateCommittedOrderMutation and
 * persistCommittedOrderAcknowledgement of this form exist in no file).
 */
internal object PosApplicationOnCreate22TaskUncalledMembers {
    suspend fun compensateCommittedMutation(
        checkStillCurrent: () -> Unit,
        chain: NodeChain,
        envelope: OrderMutationEnvelope,
        commitResult: OrderMutationCommitResult,
        isReplay: Boolean,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        try {
            checkStillCurrent()
            OrderSyncTaskService.compensateCommittedOrderMutation(
                chain,
                envelope.sourceSn,
                envelope,
                commitResult,
                isReplay,
                null,
            )
            // Runs after the compensation call returns. If the coroutine was cancelled meanwhile,
            // this throws before the acknowledgement is written, and the second currency check
            // catches state that changed during compensation.
            coroutineContext.ensureActive()
            checkStillCurrent()
            OrderSyncTaskService.persistCommittedOrderAcknowledgement(
                database,
                token,
                envelope,
                envelope.sourceSn,
            )
        } catch (e: Exception) {
            // kotlinx CancellationException is an Exception, so this catch would take it too.
            // Rethrowing it first means cancellation never schedules a retry.
            if (e is CancellationException) throw e
            // 补偿或确认失败时登记出站重试，再抛出原异常
            try {
                SyncEventLedger.scheduleOutgoingRetry(token.shopId, database, token, envelope.commandId)
            } catch (retryFailure: Exception) {
                // Throwable.addSuppressed rejects the exception itself with
                // IllegalArgumentException, hence the identity check.
                if (retryFailure !== e) {
                    e.addSuppressed(retryFailure)
                }
            }
            // The original failure is rethrown whether or not scheduling the retry succeeded.
            throw e
        }
    }
}
