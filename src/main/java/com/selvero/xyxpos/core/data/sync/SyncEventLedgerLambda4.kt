/*
 * Runs one of two inbox-ledger operations for a single event, chosen by classId, which each
 * secondary constructor fixes. Branch 0 re-checks an earlier route rejection: when the stored
 * inbox row is still REJECTED, matches this event's identity and holds an error, that error goes
 * to recoverInboxRouteRejection. Branch 1 inserts a RECEIVED row in its own transaction. If a row
 * already exists, it checks the identity, reports PROCESSED or REJECTED rows as already settled,
 * and otherwise tries to take over the row with a new lease token through a conditional update.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger

private class SyncEventLedgerLambda4 private constructor(
    private val classId: Int,
    private val eventType: String,
    private val database: CoreRoomDatabase,
    private val inboxId: String,
    private val shopId: Long,
    private val sourceSn: String,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                // Re-check an earlier route rejection of this inbox event and recover it.
                require(eventType != "ORDER_SYNC_TASK")
                val ledgerDao = database.syncLedgerDao() as SyncLedgerDao_Impl
                val inbox = ledgerDao.getInbox(shopId, inboxId)
                // Every condition must hold, or nothing is written and the branch still returns
                // Unit.
                if (
                    inbox != null &&
                    inbox.state == "REJECTED" &&
                    inbox.sourceSn == sourceSn &&
                    inbox.eventType == eventType
                ) {
                    val lastError = inbox.lastError
                    // A rejected row with no stored lastError is left as it is.
                    if (lastError != null) {
                        CoreLogger.w("SyncEventLedger", "重新校验历史拒收业务消息 event=$inbox")
                        ledgerDao.recoverInboxRouteRejection(shopId, inboxId, sourceSn, lastError)
                    }
                }
                Unit
            }
            else -> {
                // Reserve the inbox slot for this event, or take over an expired lease.
                val now = System.currentTimeMillis()
                val ledgerDao = database.syncLedgerDao() as SyncLedgerDao_Impl
                // The new row starts in RECEIVED with receivedAt set to now and two trailing
                // fields null.
                val entity = SyncInboxEntity(inboxId, shopId, sourceSn, eventType, "RECEIVED", now, null, null)
                val roomDb = ledgerDao.__db
                roomDb.assertNotSuspendingTransaction()
                roomDb.beginTransaction()
                val insertedId = try {
                    ledgerDao.__insertionAdapterOfSyncInboxEntity.insertAndReturnId(entity)
                        .also { roomDb.setTransactionSuccessful() }
                } finally {
                    roomDb.endTransaction()
                }
                // The code treats -1 as meaning a row with this key already exists and falls
                // through to inspect it.
                if (insertedId != -1L) {
                    SyncInboxLeaseReservation(SyncInboxReservation.ACQUIRED, now)
                } else {
                    // requireNotNull throws if no row can be read back after the insert was
                    // refused.
                    val inbox = requireNotNull(ledgerDao.getInbox(shopId, inboxId))
                    // A reused inboxId with a different sourceSn or eventType is treated as an
                    // identity conflict and throws instead of being merged.
                    require(inbox.sourceSn == sourceSn && inbox.eventType == eventType) {
                        "Inbox事件身份冲突 existing=$inbox sourceSn=$sourceSn eventType=$eventType"
                    }
                    when (inbox.state) {
                        "PROCESSED" -> SyncInboxLeaseReservation(SyncInboxReservation.ALREADY_PROCESSED)
                        "REJECTED" -> SyncInboxLeaseReservation(SyncInboxReservation.ALREADY_REJECTED)
                        else -> {
                            val receivedAt = inbox.receivedAt
                            // This guard ensures receivedAt + 1 below cannot overflow.
                            check(receivedAt < Long.MAX_VALUE) { "Inbox租约令牌溢出 event=$inbox" }
                            // The token is always above the stored receivedAt, even when the clock
                            // reads earlier. For example, now=5000 and receivedAt=1000 give 5000,
                            // while now=1000 and receivedAt=1000 give 1001.
                            val leaseToken = maxOf(now, receivedAt + 1L)
                            roomDb.assertNotSuspendingTransaction()
                            val statement = ledgerDao.__preparedStmtOfReacquireInbox
                            val boundStatement = statement.acquire()
                            boundStatement.bindLong(1, leaseToken)
                            boundStatement.bindString(2, inboxId)
                            boundStatement.bindLong(3, shopId)
                            // Cutoff: two minutes before now.
                            boundStatement.bindLong(4, now - 120000L)
                            roomDb.beginTransaction()
                            val updatedRows = try {
                                boundStatement.executeUpdateDelete()
                                    .also { roomDb.setTransactionSuccessful() }
                            } finally {
                                roomDb.endTransaction()
                                // The statement is released in finally, so it goes back to its
                                // holder even when the update throws.
                                statement.release(boundStatement)
                            }
                            // Exactly one updated row means this caller holds the lease and gets
                            // leaseToken back. Zero rows is reported as BUSY.
                            if (updatedRows == 1) {
                                SyncInboxLeaseReservation(SyncInboxReservation.ACQUIRED, leaseToken)
                            } else {
                                SyncInboxLeaseReservation(SyncInboxReservation.BUSY)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects branch 0. It differs from the other constructor only in parameter order, and that
     * order alone decides which branch runs.
     */
    constructor(
        eventType: String,
        database: CoreRoomDatabase,
        inboxId: String,
        shopId: Long,
        sourceSn: String,
    ) : this(
        classId = 0,
        eventType = eventType,
        database = database,
        inboxId = inboxId,
        shopId = shopId,
        sourceSn = sourceSn,
    )

    /**
     * Selects branch 1, with the database first and eventType last.
     */
    constructor(
        database: CoreRoomDatabase,
        inboxId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
    ) : this(
        classId = 1,
        eventType = eventType,
        database = database,
        inboxId = inboxId,
        shopId = shopId,
        sourceSn = sourceSn,
    )
}
