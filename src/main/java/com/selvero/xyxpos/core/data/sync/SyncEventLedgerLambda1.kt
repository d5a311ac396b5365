/*
 * Runs one of two lease-bound ledger writes chosen by classId: 0 marks an inbox entry processed,
 * and any other value schedules a retry for an outbox row. Both paths bind values into a shared
 * prepared statement of the DAO implementation, execute it inside a transaction and release the
 * statement in finally. The outbox path acts only on a row of the same shop whose delivery state
 * validates, and a failed validation quarantines the row instead.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/**
 * key names the inbox entry or the outbox row depending on classId, and a null key is bound as SQL
 * NULL.
 */
internal class SyncEventLedgerLambda1(
    private val database: CoreRoomDatabase,
    private val key: String?,
    private val shopId: Long,
    private val lease: Long,
    private val classId: Int
    ) : () -> Any? {

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // Marks the leased inbox entry as processed; true only when exactly one row changed.
                val impl = database.syncLedgerDao() as SyncLedgerDao_Impl
                val processedAt = System.currentTimeMillis()
                val db = impl.__db
                db.assertNotSuspendingTransaction()
                val shared = impl.__preparedStmtOfMarkInboxProcessedWithLease
                val statement = shared.acquire()
                statement.bindLong(1, processedAt)
                if (key == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, key)
                }
                statement.bindLong(3, shopId)
                statement.bindLong(4, lease)
                db.beginTransaction()
                val updated = try {
                    val count = statement.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    count
                } finally {
                    db.endTransaction()
                    shared.release(statement)
                }
                // Zero updated rows and more than one updated row both give false.
                return updated == 1
            }

            else -> {
                val impl = database.syncLedgerDao() as SyncLedgerDao_Impl
                val outbox = impl.getOutbox(key)
                // A missing row or one belonging to another shop is skipped, and invoke returns
                // Unit.
                if (outbox != null && outbox.shopId == shopId) {
                    val state = try {
                        RxJavaPlugins.validate(outbox)
                    } catch (t: Throwable) {
                        SyncEventLedger.quarantineOutboxIntegrityFailure(impl, outbox, t, lease)
                        return Unit
                    }
                    // The retry is written only when canScheduleRetry accepts this row and state;
                    // otherwise nothing changes.
                    if (RxJavaPlugins.canScheduleRetry(outbox, state)) {
                        val db = impl.__db
                        db.assertNotSuspendingTransaction()
                        val shared = impl.__preparedStmtOfScheduleOutboxRetry
                        val statement = shared.acquire()
                        // Next attempt 5 seconds after the current time.
                        statement.bindLong(1, 5000L + lease)
                        // The bind order is next-attempt time, lease, key, shopId, and it must
                        // match the statement's placeholders.
                        statement.bindLong(2, lease)
                        if (key == null) {
                            statement.bindNull(3)
                        } else {
                            statement.bindString(3, key)
                        }
                        statement.bindLong(4, shopId)
                        db.beginTransaction()
                        try {
                            statement.executeUpdateDelete()
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                            shared.release(statement)
                        }
                    }
                }
                return Unit
            }
        }
    }
}
