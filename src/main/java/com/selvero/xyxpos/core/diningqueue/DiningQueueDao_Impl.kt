/*
 * Reads and writes the shop's dining-queue tickets and per-queue counters with raw SQL on a Room
 * database, and every statement is filtered by shopId. Reads go through query, which runs a bound
 * SimpleSQLiteQuery and hands the open cursor to a mapping lambda. The tickets helper builds full
 * ticket rows from that cursor by column name. Writes go through write, which runs each insert,
 * update or execSQL in its own transaction that is marked successful only when the block returns.
 */
package com.selvero.xyxpos.core.diningqueue

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery

/** The Room implementation of [DiningQueueDao]; writes run in their own transaction. */
class DiningQueueDao_Impl(private val database: RoomDatabase) : DiningQueueDao {
    private val ticketInsert = DiningQueueDao_Impl_Adapter2(database, 0)
    private val counterInsert = DiningQueueDao_Impl_Adapter2(database, 1)
    private val ticketUpdate = DiningQueueDao_Impl_Adapter4(database, 0)

    /**
     * Waiting tickets come back in queue order, and id breaks ties between tickets with the same
     * position.
     */
    override fun waiting(shopId: Long): List<DiningQueueTicket> =
        tickets("SELECT * FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' ORDER BY position, id", shopId)

    override fun groupWaiting(shopId: Long, queueId: Long): List<DiningQueueTicket> =
        tickets(
            "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' AND queueId = ? ORDER BY position, id",
            shopId,
            queueId,
        )

    /**
     * A ticket whose closedAt is NULL never satisfies closedAt >= ?, so only closed tickets
     * appear, with the most recently closed first.
     */
    override fun history(shopId: Long, closedSince: Long): List<DiningQueueTicket> =
        tickets("SELECT * FROM dining_queue_ticket WHERE shopId = ? AND closedAt >= ? ORDER BY closedAt DESC, id", shopId, closedSince)

    /**
     * A null ticketId binds NULL, and id = NULL matches no row, so the result is null.
     */
    override fun ticket(shopId: Long, ticketId: String?): DiningQueueTicket? =
        tickets("SELECT * FROM dining_queue_ticket WHERE shopId = ? AND id = ? LIMIT 1", shopId, ticketId).firstOrNull()

    /**
     * MAX over no rows still returns one row holding NULL, so an empty waiting queue gives null
     * rather than 0.
     */
    override fun maxWaitingPosition(shopId: Long): Long? =
        query("SELECT MAX(position) FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'", shopId) { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }

    override fun insert(ticket: DiningQueueTicket) = write { ticketInsert.insert(ticket) }

    override fun update(ticket: DiningQueueTicket) = write { ticketUpdate.handle(ticket) }

    override fun update(tickets: List<DiningQueueTicket>) = write { ticketUpdate.handleMultiple(tickets) }

    override fun deleteByIds(shopId: Long, ids: List<String>) {
        // An empty list returns before any transaction is opened.
        if (ids.isEmpty()) return
        // There is one placeholder per id, bound after shopId. For example, ids [a, b] give IN
        // (?,?) with args [shopId, a, b].
        val placeholders = ids.joinToString(",") { "?" }
        execute("DELETE FROM dining_queue_ticket WHERE shopId = ? AND id IN ($placeholders)", arrayOf<Any?>(shopId, *ids.toTypedArray()))
    }

    /**
     * Returns the ids of tickets issued before issuedBefore, oldest first, and skips NULL ids.
     */
    override fun purgeRetainedTickets(shopId: Long, issuedBefore: Long): List<String> =
        query("SELECT id FROM dining_queue_ticket WHERE shopId = ? AND issuedAt < ? ORDER BY issuedAt, id", shopId, issuedBefore) { cursor ->
            buildList { while (cursor.moveToNext()) if (!cursor.isNull(0)) add(cursor.getString(0)) }
        }

    override fun counters(shopId: Long): List<DiningQueueCounter> =
        query("SELECT shopId, queueId, nextNumber FROM dining_queue_counter WHERE shopId = ? ORDER BY queueId", shopId) { cursor ->
            buildList {
                // Columns are read by position, so they must keep the SELECT order of shopId,
                // queueId, nextNumber.
                while (cursor.moveToNext()) add(DiningQueueCounter(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)))
            }
        }

    override fun saveCounter(counter: DiningQueueCounter) = write { counterInsert.insert(counter) }

    override fun resetCounters(shopId: Long) =
        execute("DELETE FROM dining_queue_counter WHERE shopId = ?", arrayOf<Any?>(shopId))

    /**
     * Keeps the counter of any queue that still has a ticket issued at or after
     * preserveTicketsIssuedAt. For example, queue 1 has a ticket issued at 100, queue 2 has one
     * issued at 50, and the cutoff is 80: counter 2 is deleted and counter 1 stays.
     */
    override fun resetCounters(shopId: Long, preserveTicketsIssuedAt: Long) =
        execute(
            "DELETE FROM dining_queue_counter WHERE shopId = ? AND queueId NOT IN (" +
                "SELECT queueId FROM dining_queue_ticket WHERE shopId = ? AND issuedAt >= ?)",
            arrayOf<Any?>(shopId, shopId, preserveTicketsIssuedAt),
        )

    private fun write(block: () -> Unit) {
        // Throws when called from inside a suspending Room transaction, before any transaction is
        // started.
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            // If block throws, setTransactionSuccessful is skipped, and endTransaction in finally
            // rolls the work back.
            block()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun execute(sql: String, args: Array<Any?>) = write {
        database.openHelper.writableDatabase.execSQL(sql, args)
    }

    private fun <T> query(sql: String, vararg args: Any?, read: (Cursor) -> T): T {
        database.assertNotSuspendingTransaction()
        // use closes the cursor once read returns, so read must copy out everything it needs.
        database.query(SimpleSQLiteQuery(sql, args), null).use { cursor -> return read(cursor) }
    }

    /**
     * Column indexes are looked up by name once before the loop, and getColumnIndexOrThrow throws
     * if the result lacks any of them.
     */
    private fun tickets(sql: String, vararg args: Any?): List<DiningQueueTicket> = query(sql, *args) { cursor ->
        val id = cursor.getColumnIndexOrThrow("id")
        val shopId = cursor.getColumnIndexOrThrow("shopId")
        val queueId = cursor.getColumnIndexOrThrow("queueId")
        val queueName = cursor.getColumnIndexOrThrow("queueName")
        val number = cursor.getColumnIndexOrThrow("number")
        val guests = cursor.getColumnIndexOrThrow("guests")
        val phone = cursor.getColumnIndexOrThrow("phone")
        val issuedAt = cursor.getColumnIndexOrThrow("issuedAt")
        val selfService = cursor.getColumnIndexOrThrow("selfService")
        val status = cursor.getColumnIndexOrThrow("status")
        val position = cursor.getColumnIndexOrThrow("position")
        val calls = cursor.getColumnIndexOrThrow("calls")
        val closedAt = cursor.getColumnIndexOrThrow("closedAt")
        val deskId = cursor.getColumnIndexOrThrow("deskId")
        val deskName = cursor.getColumnIndexOrThrow("deskName")
        val deskRecordId = cursor.getColumnIndexOrThrow("deskRecordId")
        val issuedAhead = cursor.getColumnIndexOrThrow("issuedAhead")
        val issuedAvailableDeskCount = cursor.getColumnIndexOrThrow("issuedAvailableDeskCount")
        buildList {
            // Nullable columns become null when isNull is true. NULL text in queueName, number,
            // phone or status becomes an empty string, and selfService is true for any non-zero
            // value.
            while (cursor.moveToNext()) {
                add(
                    DiningQueueTicket(
                        id = cursor.getString(id),
                        shopId = cursor.getLong(shopId),
                        queueId = cursor.getLong(queueId),
                        queueName = cursor.getString(queueName).orEmpty(),
                        number = cursor.getString(number).orEmpty(),
                        guests = cursor.getInt(guests),
                        phone = cursor.getString(phone).orEmpty(),
                        issuedAt = cursor.getLong(issuedAt),
                        selfService = cursor.getInt(selfService) != 0,
                        status = cursor.getString(status).orEmpty(),
                        position = cursor.getLong(position),
                        calls = cursor.getInt(calls),
                        closedAt = if (cursor.isNull(closedAt)) null else cursor.getLong(closedAt),
                        deskId = if (cursor.isNull(deskId)) null else cursor.getLong(deskId),
                        deskName = if (cursor.isNull(deskName)) null else cursor.getString(deskName),
                        deskRecordId = if (cursor.isNull(deskRecordId)) null else cursor.getLong(deskRecordId),
                        issuedAhead = cursor.getInt(issuedAhead),
                        issuedAvailableDeskCount = if (cursor.isNull(issuedAvailableDeskCount)) null else cursor.getInt(issuedAvailableDeskCount),
                    )
                )
            }
        }
    }
}
