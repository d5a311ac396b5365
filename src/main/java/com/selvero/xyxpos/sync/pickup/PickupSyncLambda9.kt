/*
 * Dispatches a packed callback on classId. Kind 7 builds a payment-creation fingerprint from a
 * scope token, a JSON scope and a session request, plus the operation passed in. Kind 9 applies a
 * dining-queue command inside the repository scope passed in. For kind 9, a receipt stored under
 * the command id is checked against the same source and encoded command and then replayed; if
 * there is none, the action runs and its result is saved as the receipt. The queue actions read
 * and write key-value entries, counters and tickets through the scope, and run raw Room queries on
 * its database.
 */
package com.selvero.xyxpos.sync.pickup

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao_Impl
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentCreationOperation
import com.selvero.xyxpos.core.data.payment.PaymentCreationPurpose
import com.selvero.xyxpos.core.data.payment.PaymentPaySourceEnum
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueCounter
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepositoryScope
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.pickup.Preconditions
import org.json.JSONObject

/**
 * Single callable that packs many unrelated callbacks; classId picks the branch, and first, second
 * and third are values captured when the callback was built. Each branch casts them to the types
 * its caller stored, so a classId paired with the wrong captures fails with ClassCastException on
 * first use. Kinds kept here: 7 (the payment-creation fingerprint KdsOrderNoticeProducerLambda3
 * compares) and 9 (a dining-queue command run in a write scope, through
 * sync.diningqueue.DiningQueueOperations); the other kinds the first commit merged here stand in
 * PickupSyncLambda9SpareBranches (pending/).
 */
class PickupSyncLambda9(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * p1 is the runtime argument: a PaymentCreationOperation for kind 7 and a
     * DiningQueueRepositoryScope for kind 9, cast without checks.
     */
    override fun invoke(p1: Any?): Any? {
        // Both matched kinds return from inside their branch, so only other classIds reach the
        // Unit at the end.
        when (classId) {
            7 -> {
                // The captures must be in the order token, JSON scope, session request; revision
                // and amount come from the request's frozen order, and the remaining order data
                // comes from the scope.
                val token = first as ShopDataScopeToken
                val scope = second as JSONObject
                val cashierRequest = third as OrderPaymentSessionRequest
                val operation = p1 as PaymentCreationOperation
                // The enum names in scope must match constants exactly, or valueOf throws
                // IllegalArgumentException. A missing orderId or methodId makes getLong throw
                // JSONException. vipMemId and replacesPaymentId become null when absent or JSON
                // null, since isNull is true for both.
                return PaymentCreationIntentCoordinator.requestFingerprint(
                    token.shopId,
                    scope.getLong("orderId"),
                    cashierRequest.frozenOrder.orderRevision,
                    cashierRequest.requestedAmount.toBigDecimal(),
                    scope.getLong("methodId"),
                    operation.payChannelId,
                    PaymentPaySourceEnum.valueOf(scope.getString("paySource")).value,
                    PaymentRequestSource.valueOf(scope.getString("source")).value,
                    if (scope.isNull("vipMemId")) null else scope.getLong("vipMemId"),
                    PaymentCreationPurpose.valueOf(scope.getString("purpose")).value,
                    if (scope.isNull("replacesPaymentId")) null else scope.getLong("replacesPaymentId"),
                )
            }
            9 -> {
                // at is written as sourceSn into the receipt; a blank value fails require before
                // anything is read or written.
                val at = first as String
                val command = second as DiningQueueCommand
                val token = third as ShopDataScopeToken
                // The scope is the receiver for the unqualified calls below, so value, put, flag,
                // ticket, update, dao, db and shopId all act on this scope.
                return (p1 as DiningQueueRepositoryScope).run {
                    require(at.isNotBlank())
                    // The encoded form is stored in the receipt and compared as text on a repeat,
                    // so the same id carrying different fields fails instead of replaying.
                    val encodedCommand = command.encode()
                    val confirmed = command.confirmedQueueClear
                    // One receipt exists per command id in this scope's key-value store.
                    val key = "receipt:${command.id}"
                    val cached = value(key)
                    if (cached != null) {
                        val saved = JSON.parseObject(cached)
                        // A receipt written for another source fails require, so a different
                        // source cannot reuse the id.
                        require(saved.getString("sourceSn") == at)
                        // A receipt flagged ticketPurged fails check rather than replaying a
                        // ticket that was cleared.
                        check(!saved.getBooleanValue("ticketPurged")) {
                            "排队记录已清空 token=$token requestId=${command.id}"
                        }
                        require(saved.getString("command") == encodedCommand.toString())
                        // Receipts for results without a ticket, such as START, STOP, MISS,
                        // REQUEUE or RESET, give a null cachedTicket here.
                        val cachedTicket = saved.getJSONObject("ticket")?.let { it.ticket() }
                        if (cachedTicket != null) {
                            // A cached ticket must still exist in the dao for this shop; one
                            // removed after the receipt was written fails with the same message as
                            // the purge check.
                            checkNotNull(dao.ticket(shopId, cachedTicket.id)) {
                                "排队记录已清空 token=$token requestId=${command.id}"
                            }
                        }
                        // Only ticket, estimatedMinutes and announcementText are rebuilt; any
                        // other result field takes its constructor default on replay.
                        DiningQueueCommandResult(
                            ticket = cachedTicket,
                            estimatedMinutes = saved.getInteger("estimatedMinutes"),
                            announcementText = saved.getString("announcementText"),
                        )
                    } else {
                        // Only a command that runs to the end of this when has its receipt written
                        // below. The early returns in CALL leave invoke directly, so no
                        // receipt is stored and a repeat of that id runs again.
                        val result = when (command.action) {
                            // START and STOP share one branch and differ only in the stored flag
                            // value.
                            DiningQueueCommandAction.START,
                            DiningQueueCommandAction.STOP,
                            -> {
                                // START stores "true" and STOP stores "false"; ISSUE reads this
                                // back through flag("accepting").
                                put("accepting", (command.action == DiningQueueCommandAction.START).toString())
                                DiningQueueCommandResult()
                            }
                            DiningQueueCommandAction.ISSUE -> {
                                // ISSUE needs a stored config whose rules belong to this shop,
                                // with accepting set; otherwise require fails before anything is
                                // written.
                                val config = requireNotNull(DiningQueueConfigManager.read(db, shopId))
                                val guests = command.guests
                                val phone = command.phone
                                val selfService = command.selfService
                                val rules = config.rules
                                require(rules.deptId == shopId && flag("accepting"))
                                // The group is chosen from guest count and self-service; if no
                                // group fits, requireNotNull fails.
                                val group = requireNotNull(config.groupForIssue(guests, selfService))
                                val prefix = group.prefix
                                val queueId = group.id
                                // The phone must be 3 to 20 ASCII digits: "5551234" passes, while
                                // "+15551234" and "12" fail.
                                require(phone.length in 3..20 && phone.all { it in '0'..'9' })
                                val now = System.currentTimeMillis()
                                // With a reset schedule, the latest slot at now is compared with
                                // the stored reset_slot. If none is stored or the stored key is
                                // lower, the queue is cleared and reset at the slot time and the
                                // slot key is stored. Because of that, the same slot does not
                                // clear again here.
                                Preconditions.resetSchedule(rules)?.let { schedule ->
                                    val slot = schedule.latestSlot(now)
                                    val lastSlot = value("reset_slot")
                                    if (lastSlot == null || lastSlot < slot.key) {
                                        clearAndReset(slot.at)
                                        scheduledResetApplied = true
                                        put("reset_slot", slot.key)
                                    }
                                }
                                val startText = rules.startNumber
                                val resetToZero = flag("reset_zero")
                                // With reset_zero, numbers pad to 2 digits from 0, so the first is
                                // "00". Otherwise the width is that of startNumber, so "100" gives
                                // width 3 and nextNumber 7 becomes "007".
                                val digits = if (resetToZero) 2 else startText.length
                                val roomDatabase: RoomDatabase = db
                                // Waiting numbers across all groups of the shop are loaded once,
                                // so each candidate is checked against a set in memory.
                                val numbersQuery = RoomSQLiteQuery.acquire(
                                    "SELECT number FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'",
                                    1,
                                )
                                numbersQuery.bindLong(1, shopId)
                                // Room throws here if this blocking query runs inside a suspending
                                // transaction.
                                roomDatabase.assertNotSuspendingTransaction()
                                val numbersCursor = roomDatabase.query(numbersQuery, null)
                                val waitingNumbers = try {
                                    val numbers = ArrayList<String?>(numbersCursor.count)
                                    while (numbersCursor.moveToNext()) {
                                        numbers.add(if (numbersCursor.isNull(0)) null else numbersCursor.getString(0))
                                    }
                                    numbers
                                } finally {
                                    numbersCursor.close()
                                    numbersQuery.release()
                                }
                                val occupied = waitingNumbers.toHashSet()
                                // The counter row is per shop and queue; with no row the result is
                                // null.
                                val counterQuery = RoomSQLiteQuery.acquire(
                                    "SELECT * FROM dining_queue_counter WHERE shopId = ? AND queueId = ? LIMIT 1",
                                    2,
                                )
                                counterQuery.bindLong(1, shopId)
                                counterQuery.bindLong(2, queueId)
                                roomDatabase.assertNotSuspendingTransaction()
                                val counterCursor = roomDatabase.query(counterQuery, null)
                                val counter = try {
                                    val shopIdColumn = getColumnIndexOrThrow(counterCursor, "shopId")
                                    val queueIdColumn = getColumnIndexOrThrow(counterCursor, "queueId")
                                    val nextNumberColumn = getColumnIndexOrThrow(counterCursor, "nextNumber")
                                    if (counterCursor.moveToFirst()) {
                                        DiningQueueCounter(
                                            counterCursor.getLong(shopIdColumn),
                                            counterCursor.getLong(queueIdColumn),
                                            counterCursor.getLong(nextNumberColumn),
                                        )
                                    } else {
                                        null
                                    }
                                } finally {
                                    counterCursor.close()
                                    counterQuery.release()
                                }
                                // Without a counter row, numbering starts at 0 under reset_zero;
                                // otherwise it starts at startNumber read as a Long.
                                var nextNumber = counter?.nextNumber
                                    ?: if (resetToZero) 0L else startText.toLong()
                                var number = nextNumber.toString().padStart(digits, '0')
                                var issued: DiningQueueCommandResult? = null
                                // Skip configured numbers and numbers that are already waiting.
                                while (issued == null) {
                                    val candidate = prefix + number
                                    // Skipped entries are matched as numbers, so "07" skips
                                    // nextNumber 7. The candidate is matched with its prefix, so
                                    // with prefix A and A007 waiting, 7 is passed over and 8 is
                                    // tried.
                                    if (rules.skippedNumbers.none { it.toLongOrNull() == nextNumber } && candidate !in occupied) {
                                        val waiting = dao.groupWaiting(shopId, queueId)
                                        // The insertion index for the new ticket is computed from
                                        // this group's waiting tickets with no deferral offset.
                                        val insertAt = DiningQueueRepository.insertionIndex(this, waiting, 0)
                                        val standard = db.deskModelDao().getById(group.deskModelId, shopId)?.standard
                                        // This counts enabled empty desks whose configured
                                        // capacity for the group seats at least the party. A desk
                                        // with no configured capacity counts as 0 and is left out.
                                        val available = db.deskInfoDao()
                                            .getEnabledByUseStatus(shopId, DeskStatusEnum.EMPTY.remoteValue)
                                            .count { desk ->
                                                (group.configuredDeskCapacity(desk.id, desk.modelId, standard) ?: 0) >= guests
                                            }
                                        // The new ticket starts WAITING with zero calls and
                                        // carries insertAt and the desk count. placeInQueue puts
                                        // it into the waiting list at insertAt.
                                        val queued = DiningQueueRepository.placeInQueue(
                                            this,
                                            DiningQueueTicket(
                                                java.util.UUID.randomUUID().toString(),
                                                shopId,
                                                group.id,
                                                group.name,
                                                candidate,
                                                guests,
                                                phone,
                                                now,
                                                selfService,
                                                "WAITING",
                                                0L,
                                                0,
                                                null,
                                                null,
                                                null,
                                                null,
                                                insertAt,
                                                available,
                                            ),
                                            waiting,
                                            insertAt,
                                            true,
                                        )
                                        // The counter saves the issued number plus one, so numbers
                                        // passed over in this loop are not tried again by the next
                                        // issue.
                                        dao.saveCounter(
                                            DiningQueueCounter(
                                                shopId,
                                                group.id,
                                                nextNumber + 1L,
                                            ),
                                        )
                                        countersChanged = true
                                        // Estimated wait is averageWaitMinutes times insertAt: 5
                                        // minutes with insertAt 3 gives 15. With no average
                                        // configured, it is null.
                                        val waitMinutes = rules.averageWaitMinutes?.let { minutes -> minutes * insertAt }
                                        issued = DiningQueueCommandResult(ticket = queued, estimatedMinutes = waitMinutes)
                                    } else {
                                        nextNumber += 1L
                                        number = nextNumber.toString().padStart(digits, '0')
                                    }
                                }
                                // The loop only exits once issued is set, so this just yields the
                                // non-null result.
                                requireNotNull(issued)
                            }
                            DiningQueueCommandAction.CALL -> {
                                // Only a WAITING ticket can be called; any other status fails
                                // check.
                                val ticket = ticket(command.ticketId)
                                val id = command.id
                                check(ticket.status == "WAITING")
                                // When the ticket still has a positive wait count, that count is
                                // returned and nothing is written.
                                val pendingTurns = DiningQueueRepository.recallWaitCounts(this, listOf(ticket))
                                val pendingTurn = pendingTurns[ticket.id] ?: 0
                                if (pendingTurn > 0) {
                                    return DiningQueueCommandResult(recallWaitCount = pendingTurn)
                                }
                                // The desk query runs on the database behind the desk DAO
                                // implementation.
                                val deskDatabase: RoomDatabase = (db.deskInfoDao() as DeskInfoDao_Impl).__db
                                // EXISTS gives 1 when at least one desk of this shop with positive
                                // id, status 1 and the EMPTY use status is present. With none,
                                // CALL returns an empty result and the ticket is left unchanged.
                                val emptyDeskQuery = RoomSQLiteQuery.acquire(
                                    "SELECT EXISTS(SELECT 1 FROM desk_info WHERE deptId = ? AND id > 0 AND status = 1 AND useStatus = ?)",
                                    2,
                                )
                                emptyDeskQuery.bindLong(1, shopId)
                                emptyDeskQuery.bindString(2, DeskStatusEnum.EMPTY.remoteValue)
                                deskDatabase.assertNotSuspendingTransaction()
                                val emptyDeskCursor = deskDatabase.query(emptyDeskQuery, null)
                                val accepting = try {
                                    emptyDeskCursor.moveToFirst() && emptyDeskCursor.getInt(0) != 0
                                } finally {
                                    emptyDeskCursor.close()
                                    emptyDeskQuery.release()
                                }
                                if (!accepting) {
                                    return DiningQueueCommandResult()
                                }
                                // Calling raises the call count but keeps the ticket WAITING, so
                                // the same ticket can be called again.
                                val called = ticket.copy(calls = ticket.calls + 1)
                                val number = called.number
                                update(called)
                                val calledAt = System.currentTimeMillis()
                                val config = DiningQueueConfigManager.read(db, shopId)
                                val rules = config?.rules
                                // With a config, {queueNumber} in the template is replaced, so
                                // "Now serving {queueNumber}" and A007 give "Now serving A007".
                                // Without a config, the bare number is announced.
                                val voice = if (config != null && rules != null) rules.announcementTemplate.replace("{queueNumber}", number) else number
                                DiningQueueRepository.recordTurn(this, ticket)
                                // The per-ticket call time is stored under called_at with the
                                // ticket id.
                                put("called_at:${called.id}", calledAt.toString())
                                // last_call keeps the command id, number, announcement text and
                                // time of the latest call as JSON in the store.
                                put("last_call", com.alibaba.fastjson.JSONObject().apply {
                                    put("id", id)
                                    put("number", number)
                                    put("announcementText", voice)
                                    put("at", calledAt)
                                }.toJSONString())
                                DiningQueueCommandResult(ticket = called, announcementText = voice)
                            }
                            DiningQueueCommandAction.MISS -> {
                                val ticket = ticket(command.ticketId)
                                // Only a WAITING ticket can be missed. Its turn is recorded before
                                // it is closed as MISSED with the current time.
                                check(ticket.status == "WAITING")
                                DiningQueueRepository.recordTurn(this, ticket)
                                update(ticket.copy(status = "MISSED", closedAt = System.currentTimeMillis()))
                                DiningQueueCommandResult()
                            }
                            DiningQueueCommandAction.REQUEUE -> {
                                // REQUEUE needs a stored config whose rules belong to this shop.
                                val config = requireNotNull(DiningQueueConfigManager.read(db, shopId))
                                val rules = config.rules
                                require(rules.deptId == shopId)
                                val ticket = ticket(command.ticketId)
                                val queueId = ticket.queueId
                                // Only a MISSED ticket can be requeued.
                                check(ticket.status == "MISSED")
                                val number = ticket.number
                                val roomDatabase: RoomDatabase = db
                                val sameNumberQuery = RoomSQLiteQuery.acquire(
                                    "SELECT EXISTS(SELECT 1 FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' AND number = ?)",
                                    2,
                                )
                                sameNumberQuery.bindLong(1, shopId)
                                // A null number binds SQL NULL, and number = NULL is never true,
                                // so no waiting ticket matches it.
                                if (number == null) {
                                    sameNumberQuery.bindNull(2)
                                } else {
                                    sameNumberQuery.bindString(2, number)
                                }
                                roomDatabase.assertNotSuspendingTransaction()
                                val sameNumberCursor = roomDatabase.query(sameNumberQuery, null)
                                val sameNumberWaiting = try {
                                    sameNumberCursor.moveToFirst() && sameNumberCursor.getInt(0) != 0
                                } finally {
                                    sameNumberCursor.close()
                                    sameNumberQuery.release()
                                }
                                // A waiting ticket in the shop with the same number blocks the
                                // requeue.
                                check(!sameNumberWaiting) { "同号正在等位 shopId=$shopId ticket=$ticket" }
                                val deferCount = requireNotNull(rules.deferCount).toInt()
                                val currentGroupWaitingTickets = dao.groupWaiting(shopId, queueId)
                                // deferCount offsets the insertion index, placing the restored
                                // ticket behind that many waiting tickets as computed by
                                // insertionIndex.
                                val manualSortRank = DiningQueueRepository.insertionIndex(this, currentGroupWaitingTickets, deferCount)
                                val invokedCount = value("turns:$queueId")?.toLong() ?: 0L
                                val currentTurnCount = value("shop_turns")?.toLong() ?: 0L
                                // recallAfterTurn is group turns plus shop turns plus deferCount:
                                // 4, 10 and 2 give 16. addExact throws ArithmeticException on Long
                                // overflow instead of wrapping.
                                val recallAfterTurn = Math.addExact(Math.addExact(invokedCount, currentTurnCount), deferCount.toLong())
                                // The call time is reset to 0 and turn_recorded to false, so the
                                // requeued ticket's per-ticket call state starts over.
                                put("recall_after_turn:${command.ticketId}", recallAfterTurn.toString())
                                put("called_at:${command.ticketId}", "0")
                                put("turn_recorded:${command.ticketId}", "false")
                                // The ticket returns to WAITING with closedAt cleared and keeps
                                // its number, then is placed with false where ISSUE passes true.
                                val restored = ticket.copy(status = "WAITING", closedAt = null)
                                DiningQueueRepository.placeInQueue(this, restored, currentGroupWaitingTickets, manualSortRank, false)
                                DiningQueueCommandResult()
                            }
                            DiningQueueCommandAction.RESET -> {
                                // Without confirmation, RESET requires zero waiting tickets in the
                                // shop; one or more fails check before anything is cleared.
                                if (!confirmed) {
                                    val countQuery = RoomSQLiteQuery.acquire(
                                        "SELECT COUNT(*) FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING'",
                                        1,
                                    )
                                    countQuery.bindLong(1, shopId)
                                    val roomDatabase: RoomDatabase = db
                                    roomDatabase.assertNotSuspendingTransaction()
                                    val countCursor = roomDatabase.query(countQuery, null)
                                    val waitingCount = try {
                                        if (countCursor.moveToFirst()) countCursor.getInt(0) else 0
                                    } finally {
                                        countCursor.close()
                                        countQuery.release()
                                    }
                                    check(waitingCount == 0)
                                }
                                val now = System.currentTimeMillis()
                                // confirmed decides whether clearAndReset also clears the queue.
                                clearAndReset(clearQueueBeforeReset = confirmed)
                                val config = DiningQueueConfigManager.read(db, shopId)
                                val rules = config?.rules
                                // Storing the latest reset slot after a manual clear keeps the
                                // scheduled reset in ISSUE from clearing the queue again for the
                                // same slot.
                                val slot = rules?.let { Preconditions.resetSchedule(it) }?.latestSlot(now)?.key
                                if (slot != null) {
                                    val lastSlot = value("reset_slot")
                                    if (lastSlot == null || lastSlot < slot) put("reset_slot", slot)
                                }
                                DiningQueueCommandResult()
                            }
                        }
                        // The receipt stores sourceSn and the encoded command for the checks on a
                        // repeat, plus the three result fields that are replayed.
                        put(key, JSON.toJSONString(mapOf(
                            "sourceSn" to at,
                            "command" to encodedCommand.toString(),
                            "ticket" to result.ticket,
                            "estimatedMinutes" to result.estimatedMinutes,
                            "announcementText" to result.announcementText,
                        )))
                        result
                    }
                }
            }
        }
        // Only classIds other than 7 and 9 reach this return.
        return Unit
    }
}
