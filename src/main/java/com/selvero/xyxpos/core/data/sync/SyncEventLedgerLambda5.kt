/*
 * Runs one of two outbox-ledger operations for one eventId and shop, chosen by classId. Branch 0
 * returns a Boolean. It succeeds only for a row still waiting on an unacknowledged backend report
 * whose validated state has no targets and no terminal rejections, and only if the update to
 * REPLICATED with empty JSON lists changes a row. Branch 1 records a backend acknowledgement. It
 * derives a state name and writes it through a prepared statement in its own transaction.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

private class SyncEventLedgerLambda5(
    private val database: CoreRoomDatabase,
    private val eventId: String,
    private val shopId: Long,
    private val classId: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val ledgerDao = database.syncLedgerDao() as SyncLedgerDao_Impl
                // A missing row returns false from invoke directly.
                val outbox = ledgerDao.getOutbox(eventId) ?: return false
                if (
                    outbox.shopId != shopId ||
                    !outbox.backendRequired ||
                    outbox.backendAcknowledged ||
                    outbox.state == "NEEDS_REVIEW"
                ) {
                    return false
                }
                // The validate call is not wrapped here, so a failure propagates out of invoke,
                // unlike in branch 1.
                val state = RxJavaPlugins.validate(outbox)
                // Short-circuiting means the DAO update runs only when both lists are empty.
                state.targetSns.isEmpty() &&
                    state.terminalRejections.isEmpty() &&
                    ledgerDao.updateOutboxAfterMemberRemoved(
                        shopId,
                        System.currentTimeMillis(),
                        eventId,
                        "[]",
                        "[]",
                        "REPLICATED",
                    ) > 0
            }
            else -> {
                val ledgerDao = database.syncLedgerDao() as SyncLedgerDao_Impl
                // A missing row or one from another shop leaves the ledger untouched.
                val outbox = ledgerDao.getOutbox(eventId) ?: return Unit
                if (outbox.shopId != shopId) return Unit
                // When validation throws, the row is quarantined and state becomes null, but the
                // acknowledgement below is still written.
                val state = runCatching { RxJavaPlugins.validate(outbox) }
                    .onFailure { error ->
                        SyncEventLedger.quarantineOutboxIntegrityFailure(
                            ledgerDao,
                            outbox,
                            error,
                            System.currentTimeMillis(),
                        )
                    }
                    .getOrNull()
                // Order matters here. A null state, a stored NEEDS_REVIEW or any terminal
                // rejection takes priority over peerDeliverySatisfied, so a satisfied state with
                // one rejection still yields NEEDS_REVIEW.
                val reportedState = when {
                    state == null || outbox.state == "NEEDS_REVIEW" || state.terminalRejections.isNotEmpty() -> SyncOutboxState.NEEDS_REVIEW
                    state.peerDeliverySatisfied -> SyncOutboxState.COMPLETED
                    else -> SyncOutboxState.BACKEND_REPORTED
                }.name

                // Record the backend acknowledgement together with the resulting state.
                val updatedAt = System.currentTimeMillis()
                val roomDb = ledgerDao.__db
                roomDb.assertNotSuspendingTransaction()
                val statement = ledgerDao.__preparedStmtOfMarkBackendAcknowledged
                val boundStatement = statement.acquire()
                // reportedState is bound twice, at positions 1 and 3. The affected row count is
                // ignored.
                boundStatement.bindString(1, reportedState)
                boundStatement.bindLong(2, updatedAt)
                boundStatement.bindString(3, reportedState)
                boundStatement.bindString(4, eventId)
                boundStatement.bindLong(5, shopId)
                roomDb.beginTransaction()
                try {
                    boundStatement.executeUpdateDelete()
                    roomDb.setTransactionSuccessful()
                } finally {
                    roomDb.endTransaction()
                    statement.release(boundStatement)
                }
                Unit
            }
        }
    }
}
