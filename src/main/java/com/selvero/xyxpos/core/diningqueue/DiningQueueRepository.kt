package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.sync.pickup.read
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

internal object DiningQueueRepository {

    suspend fun view(token: ShopDataScopeToken): DiningQueueView {
        val config = withContext(Dispatchers.IO) { readDiningQueueConfig(token) }
        val snapshot = withContext(Dispatchers.IO) {
            // The time zone is null when no config is loaded.
            loadSnapshot(token, config?.rules?.timeZone)
        }
        val history = withContext(Dispatchers.IO) { loadHistory(token) }
        return DiningQueueView(config, snapshot, history, null, null)
    }

    /**
     * The queue as stored on this device: waiting tickets in queue order, the tickets closed since
     * the start of today in [timeZone] (the device's zone when null), the accepting and reset
     * flags, whether a customer screen shows the queue, and the recall turns still owed.
     */
    private fun loadSnapshot(token: ShopDataScopeToken, timeZone: String?): DiningQueueSnapshot {
        val database = CoreDatabaseManager.getDatabase()
        val scope = DiningQueueRepositoryScope(database, token.shopId)
        val dayStart = Calendar.getInstance(timeZone?.let(TimeZone::getTimeZone) ?: TimeZone.getDefault()).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val snapshot = database.runInTransaction(Callable {
            ShopDataScope.requireUnchanged(token)
            val waiting = scope.dao.waiting(token.shopId)
            DiningQueueSnapshot(
                accepting = scope.flag("accepting"),
                waiting = waiting,
                history = scope.dao.history(token.shopId, dayStart),
                nextIssueStartsFromZero = scope.flag("reset_zero"),
                screenEnabled = read(database, token).hostToIndicationMap.values.any { it.enabled },
                recallWaitCounts = recallWaitCounts(scope, waiting),
            )
        })
        ShopDataScope.requireUnchanged(token)
        return snapshot
    }

    /**
     * The desks a waiting party can be seated at: the shop's enabled empty desks, by sort value
     * (unsorted last) and name, with their area name and the capacity of their desk model.
     */
    private fun loadHistory(token: ShopDataScopeToken): List<DiningQueueDesk> {
        val database = CoreDatabaseManager.getDatabase()
        val shopId = token.shopId
        ShopDataScope.requireUnchanged(token)
        val desks = database.deskInfoDao().getEnabledByUseStatus(shopId, DeskStatusEnum.EMPTY.remoteValue)
        if (desks.isEmpty()) return emptyList()
        val areaNames = database.deskAreaDao().getAll(shopId).associate { it.id to it.name }
        val standards = database.deskModelDao().getAll(shopId).associate { it.id to it.standard }
        val result = desks.sortedWith(compareBy<DeskInfoEntity>({ it.sort ?: Int.MAX_VALUE }, { it.name ?: "" })).map { desk ->
            DiningQueueDesk(
                desk.id,
                desk.name ?: "",
                desk.areaId,
                areaNames[desk.areaId] ?: "",
                standards[desk.modelId],
                desk.modelId,
            )
        }
        ShopDataScope.requireUnchanged(token)
        return result
    }

    suspend fun <T> write(
        token: ShopDataScopeToken,
        guard: () -> Unit,
        block: DiningQueueRepositoryScope.() -> T
    ): T {
        return MasterBusinessHandoff.execution.execute {
            writeScoped(token, guard, block)
        }.let { (value, autoReset) ->
            // The write has already committed, so a failing toast is only logged.
            if (autoReset) {
                runCatching {
                    Toaster.show(R.string.dining_queue_reset_done)
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e(
                        "DiningQueue",
                        "自动清零已完成，Toast 显示失败 token=$token",
                        error
                    )
                }
            }
            value
        }
    }

    /**
     * Runs [block] in one database transaction under the unchanged shop scope, after [guard]; the
     * scope's changes are published (the persist hook) before the transaction commits. Answers the
     * block's value and whether a scheduled reset was applied.
     */
    private suspend fun <T> writeScoped(
        token: ShopDataScopeToken,
        guard: () -> Unit,
        block: DiningQueueRepositoryScope.() -> T
    ): Pair<T, Boolean> = withContext(Dispatchers.IO) {
        val database = CoreDatabaseManager.getDatabase()
        database.runInTransaction(Callable {
            ShopDataScope.requireUnchanged(token)
            guard()
            val scope = DiningQueueRepositoryScope(database, token.shopId)
            val value = scope.block()
            // A throwing block publishes nothing.
            scope.publish(token)
            value to scope.scheduledResetApplied
        })
    }

    fun deleteTicketHistory(database: CoreRoomDatabase, shopId: Long, ids: List<String>) {
        // Throws IllegalStateException unless the caller already holds a transaction, so the
        // ticket rows and their state keys are deleted together.
        check(database.inTransaction())
        if (ids.isEmpty()) return
        database.diningQueueDao().deleteByIds(shopId, ids)
        val coreKeyValueDao = database.coreKeyValueDao()
        ids.flatMap { ticketStateKeys(shopId, it) }
            .chunked(250)
            .forEach(coreKeyValueDao::deleteByKeys)
    }

    /** The login staff accounts of the shop of [token], read from the local employee table. */
    suspend fun staffAccounts(token: ShopDataScopeToken): List<PosStaffAccount> = withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(token)
        PosStaffSession.loadLoginStaffAccountsFromDatabase(token)
    }

    fun isLocalAuthority(token: ShopDataScopeToken): Boolean =
        OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY

    /**
     * Same format as Scope.key("$name:$id"), so these keys match what Scope writes.
     */
    fun ticketStateKeys(shopId: Long, ticketId: String): List<String> =
        listOf("called_at", "recall_after_turn", "turn_recorded").map { name ->
            "dining_queue:$shopId:$name:$ticketId"
        }

    // Returns the index before the first ticket whose recall wait exceeds both the
    // uncalled tickets passed so far and [target], or the index right after the
    // [target]-th uncalled ticket; otherwise the end of the list.
    internal fun insertionIndex(scope: DiningQueueRepositoryScope, tickets: List<DiningQueueTicket>, target: Int): Int {
        val recallWaits = recallWaitCounts(scope, tickets)
        // With no uncalled tickets to pass and no pending recalls, the ticket goes to the end.
        if (target == 0 && recallWaits.isEmpty()) return tickets.size
        val calledAt = scope.longValues("called_at", tickets.filter { it.calls > 0 }.map { it.id })
        var passed = 0
        tickets.forEachIndexed { index, ticket ->
            val wait = recallWaits[ticket.id] ?: 0
            if (wait > passed && wait > target) return index
            // The short-circuit increments passed only for uncalled tickets whose recall wait has
            // already elapsed.
            if (wait <= passed && (calledAt[ticket.id] ?: 0L) == 0L && ++passed == target) {
                return index + 1
            }
        }
        return tickets.size
    }

    // Puts [ticket] at [index] and shifts every later ticket one position down.
    internal fun placeInQueue(
        scope: DiningQueueRepositoryScope,
        ticket: DiningQueueTicket,
        tickets: List<DiningQueueTicket>,
        index: Int,
        insert: Boolean
    ): DiningQueueTicket {
        val shifted = tickets.drop(index)
        val dao = scope.dao
        // Each shifted ticket takes the next ticket's position, and the last one takes max + 1.
        // For example, shifted positions [5, 6, 7] with max 7 give [5, 6, 7, 8]: placed gets 5,
        // and the others get 6, 7 and 8.
        val positions = shifted.map { it.position } +
            ((dao.maxWaitingPosition(scope.shopId) ?: 0L) + 1L)
        val placed = ticket.copy(position = positions.first())
        if (insert) {
            dao.insert(placed)
            scope.changedTickets.add(placed)
        } else {
            scope.update(placed)
        }
        val moved = shifted.mapIndexed { i, it -> it.copy(position = positions[i + 1]) }
        if (moved.isNotEmpty()) {
            dao.update(moved)
            scope.changedTickets.addAll(moved)
        }
        return placed
    }

    // Remaining turns each recalled ticket still has to wait, keyed by ticket id.
    internal fun recallWaitCounts(scope: DiningQueueRepositoryScope, tickets: List<DiningQueueTicket>): Map<String, Int> {
        val recallAfter = scope.longValues("recall_after_turn", tickets.map { it.id })
        if (recallAfter.isEmpty()) return emptyMap()
        val recalled = tickets.filter { recallAfter.containsKey(it.id) }
        val queueTurns = scope.longValues("turns", recalled.map { it.queueId.toString() }.distinct())
        val shopTurns = scope.value("shop_turns")?.toLong() ?: 0L
        return buildMap {
            recalled.forEach { ticket ->
                val turns = Math.addExact(queueTurns[ticket.queueId.toString()] ?: 0L, shopTurns)
                val remaining = recallAfter.getValue(ticket.id) - turns
                // Recalls whose wait has elapsed are left out, so a missing id means no wait.
                if (remaining > 0L) put(ticket.id, remaining.toInt())
            }
        }
    }

    // Counts one shop turn for a ticket that was never called, at most once per ticket.
    internal fun recordTurn(scope: DiningQueueRepositoryScope, ticket: DiningQueueTicket) {
        val id = ticket.id
        // The flag and the called_at check make repeated calls for the same ticket count at most
        // one turn.
        if (scope.flag("turn_recorded:$id")) return
        if ((scope.value("called_at:$id")?.toLong() ?: 0L) > 0L) return
        val turns = scope.value("shop_turns")?.toLong() ?: 0L
        // Overflow throws instead of wrapping the counter.
        scope.put("shop_turns", Math.addExact(turns, 1L).toString())
        scope.put("turn_recorded:$id", "true")
    }

    class Scope(
        val dao: DiningQueueDao,
        val coreKeyValueDao: CoreKeyValueDao,
        val shopId: Long
    ) {
        /**
         * Collects every ticket inserted or updated through this scope.
         */
        val changedTickets = ArrayList<DiningQueueTicket>()

        /**
         * Every key is namespaced per shop, so shops never share state.
         */
        private fun key(name: String) = "dining_queue:$shopId:$name"

        fun put(key: String, value: String) = coreKeyValueDao.put(
            CoreKeyValueEntity(key = key(key), value = value)
        )

        fun flag(key: String) = coreKeyValueDao.hasKey(key(key)) > 0

        fun value(key: String): String? = coreKeyValueDao.value(key(key))

        fun update(ticket: DiningQueueTicket) {
            dao.update(listOf(ticket))
            changedTickets.add(ticket)
        }

        fun longValues(name: String, ids: List<String>): LinkedHashMap<String, Long> {
            val values = LinkedHashMap<String, Long>()
            // Skips the query when there are no ids.
            if (ids.isEmpty()) return values
            val prefix = key("$name:")
            coreKeyValueDao.values(ids.map { prefix + it }).forEach { row ->
                row.value.toLongOrNull()?.let { values[row.key.removePrefix(prefix)] = it }
            }
            return values
        }
    }
}
