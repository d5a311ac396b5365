/*
 * Performs one of four lease-bound ledger writes selected by classId. Case 0 records a failed
 * outbox dispatch with a retry time, case 1 quarantines an outbox row through the DAO, case 2
 * marks an inbox entry failed, and any other value marks it rejected. Cases 0, 2 and the default
 * bind into shared prepared statements of the DAO implementation, run them in a transaction and
 * release the statement in finally. The two inbox cases report true only when exactly one row
 * changed.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

internal class SyncEventLedgerLambda10(
    private val database: CoreRoomDatabase,
    private val key: String?,
    private val shopId: Long,
    private val lease: Long,
    private val extra: String?,
    private val classId: Int
    ) : () -> Any? {

    /**
     * This constructor always selects case 1, and its argument order differs from the primary
     * constructor's: extra comes before lease.
     */
    constructor(
        database: CoreRoomDatabase,
        key: String?,
        shopId: Long,
        extra: String?,
        lease: Long
    ) : this(database, key, shopId, lease, extra, 1)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val impl = database.syncLedgerDao() as SyncLedgerDao_Impl
                val outbox = impl.getOutbox(key)
                // A missing or foreign-shop row is ignored, and a delivery state that fails
                // validation quarantines the row instead of recording the failure.
                if (outbox != null && outbox.shopId == shopId) {
                    val state = try {
                        RxJavaPlugins.validate(outbox)
                    } catch (t: Throwable) {
                        SyncEventLedger.quarantineOutboxIntegrityFailure(impl, outbox, t, lease)
                        return Unit
                    }
                    if (RxJavaPlugins.canScheduleRetry(outbox, state)) {
                        val db = impl.__db
                        db.assertNotSuspendingTransaction()
                        val shared = impl.__preparedStmtOfMarkDispatchFailed
                        val statement = shared.acquire()
                        // Next attempt 5 seconds after the current time.
                        statement.bindLong(1, 5000L + lease)
                        // extra is bound second and may be null, in which case it is stored as SQL
                        // NULL.
                        if (extra == null) {
                            statement.bindNull(2)
                        } else {
                            statement.bindString(2, extra)
                        }
                        statement.bindLong(3, lease)
                        if (key == null) {
                            statement.bindNull(4)
                        } else {
                            statement.bindString(4, key)
                        }
                        statement.bindLong(5, shopId)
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

            1 -> {
                // This case returns whatever quarantineOutbox returns, while the other cases
                // return Unit or a Boolean.
                return database.syncLedgerDao().quarantineOutbox(shopId, lease, key, extra)
            }

            2 -> {
                val impl = database.syncLedgerDao() as SyncLedgerDao_Impl
                val db = impl.__db
                db.assertNotSuspendingTransaction()
                val shared = impl.__preparedStmtOfMarkInboxFailedWithLease
                val statement = shared.acquire()
                // The bind order here is extra, key, shopId, lease, which differs from case 0, so
                // each sequence must match its own statement.
                if (extra == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, extra)
                }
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
                // The rejection time is read when invoke runs and is bound as the first parameter.
                val rejectedAt = System.currentTimeMillis()
                val db = impl.__db
                db.assertNotSuspendingTransaction()
                val shared = impl.__preparedStmtOfMarkInboxRejectedWithLease
                val statement = shared.acquire()
                statement.bindLong(1, rejectedAt)
                // extra must be non-null here, because a null value throws NullPointerException
                // before any transaction starts.
                statement.bindString(2, extra!!)
                if (key == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindString(3, key)
                }
                statement.bindLong(4, shopId)
                statement.bindLong(5, lease)
                db.beginTransaction()
                val updated = try {
                    val count = statement.executeUpdateDelete()
                    db.setTransactionSuccessful()
                    count
                } finally {
                    db.endTransaction()
                    shared.release(statement)
                }
                // Only exactly one updated row gives true.
                return updated == 1
            }
        }
    }
}
