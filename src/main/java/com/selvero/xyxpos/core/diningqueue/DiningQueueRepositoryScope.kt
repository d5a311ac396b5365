/*
 * Collects one shop's dining queue writes against the Room database and then passes them on in
 * batches through persist. update, put and clearAndReset write straight through the DAOs and also
 * record each change in the in-memory lists and flags. publish, called afterwards with a token,
 * turns those records into DiningQueueChange values, so it must run after the mutations it should
 * report. Every key-value key is built by key(), which adds the shopId.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.diningqueue.persist
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

class DiningQueueRepositoryScope(
    val db: CoreRoomDatabase,
    val shopId: Long,
) {
    /**
     * The accumulators below fill up as mutations run and are never cleared here, so calling
     * publish twice emits the same changes twice.
     */
    val dao = db.diningQueueDao()
    val kv = db.coreKeyValueDao()
    val changedTickets = mutableListOf<DiningQueueTicket>()
    val changedValues = mutableListOf<CoreKeyValueEntity>()
    val deletedTicketIds = mutableListOf<String>()
    val retiredReceipts = mutableListOf<CoreKeyValueEntity>()
    /**
     * When set, the final publish batch reads the current counters back from the DAO instead of
     * carrying a snapshot.
     */
    var countersChanged = false
    var scheduledResetApplied = false

    fun publish(token: ShopDataScopeToken) {
        val emit = persist ?: return
        if (changedTickets.isEmpty() &&
            !countersChanged &&
            changedValues.isEmpty() &&
            deletedTicketIds.isEmpty()
        ) {
            return
        }
        // With 600 purged ids and 300 rewritten receipts, this gives 3 purge batches and 2 receipt
        // batches, so three changes are emitted, and only the third carries tickets, counters and
        // changedValues.
        val purgeBatches = deletedTicketIds.chunked(ReceiptPurgeLimit)
        val receiptBatches = retiredReceipts.chunked(ReceiptPurgeLimit)
        // The floor of 1 guarantees one emit when only tickets, counters or values changed.
        val persistBatches = maxOf(1, purgeBatches.size, receiptBatches.size)
        // Ticket, counter and value changes ride along with the last batch only.
        repeat(persistBatches) { index ->
            val finalBatch = index == persistBatches - 1
            emit(
                db,
                token,
                DiningQueueChange(
                    tickets = if (finalBatch) changedTickets else emptyList(),
                    counters = if (finalBatch && countersChanged) dao.counters(shopId) else null,
                    values = receiptBatches.getOrNull(index).orEmpty() +
                        if (finalBatch) changedValues else emptyList(),
                    deletedTicketIds = purgeBatches.getOrNull(index).orEmpty(),
                ),
            )
        }
    }

    fun update(ticket: DiningQueueTicket) {
        dao.update(ticket)
        changedTickets += ticket
    }

    /**
     * Throws IllegalArgumentException when the shop has no ticket with this id.
     */
    fun ticket(id: String): DiningQueueTicket =
        requireNotNull(dao.ticket(shopId, id))

    fun value(field: String): String? =
        kv.getByKey(key(field))?.value

    /**
     * Only the exact string "true" counts; a missing or other value is false.
     */
    fun flag(field: String): Boolean =
        value(field) == "true"

    /**
     * Each call appends to changedValues, so writing the same field twice publishes both entities.
     */
    fun put(field: String, value: String) {
        CoreKeyValueEntity(key(field), value).also {
            kv.insertOrReplace(it)
            changedValues += it
        }
    }

    /**
     * With preserveTicketsIssuedAt null, the purge has no upper bound and counters are fully
     * reset; otherwise both the purge and the counter reset take the timestamp as their bound.
     */
    fun clearAndReset(preserveTicketsIssuedAt: Long? = null, clearQueueBeforeReset: Boolean = true) {
        if (clearQueueBeforeReset) {
            val upperBound = preserveTicketsIssuedAt ?: Long.MAX_VALUE
            val deletedResultNumbers = dao.purgeRetainedTickets(shopId, upperBound)
            if (deletedResultNumbers.isNotEmpty()) {
                val deletedTicketIds = deletedResultNumbers.toHashSet()
                // The remembered call is JSON with "at" and "number"; unparsable JSON is logged
                // and left untouched.
                val rememberedCall = value("last_call")
                rememberedCall?.let { raw ->
                    runCatching { JSON.parseObject(raw) }
                        .onFailure { t -> if (t is CancellationException) throw t }
                        .onFailure { t ->
                            CoreLogger.e(
                                "DiningQueue",
                                "读取排队叫号失败 shopId=$shopId lastCall=$raw",
                                t,
                            )
                        }
                        .getOrNull()
                        ?.let { call ->
                            val issuedAt = call.getLongValue("at")
                            // Forget the last call when the called ticket is among the removed ones.
                            if (preserveTicketsIssuedAt == null || issuedAt < preserveTicketsIssuedAt) {
                                // A call made before the preserve bound, or any call when nothing
                                // is preserved, is cleared.
                                put("last_call", "{}")
                            } else {
                                val number = call.getString("number")
                                // A call made at or after the bound is cleared only if a waiting
                                // ticket carries a purged id and the called number.
                                if (dao.waiting(shopId).any {
                                        it.id in deletedTicketIds && it.number == number
                                    }) {
                                    put("last_call", "{}")
                                }
                            }
                        }
                }
                // History is deleted in slices of ReceiptPurgeLimit ids per call.
                deletedResultNumbers.chunked(ReceiptPurgeLimit).forEach { ids ->
                    DiningQueueRepository.deleteTicketHistory(db, shopId, ids)
                }
                this.deletedTicketIds += deletedResultNumbers
                // Keyset paging: each page starts after the last key of the previous page, and the
                // loop ends on the first empty page.
                var after = ""
                while (true) {
                    val batch = kv.getByKeyPrefixPage(
                        ReceiptPurgeLimit,
                        key(ReceiptKeyPrefix),
                        after,
                    )
                    if (batch.isEmpty()) {
                        break
                    }
                    after = batch.last().key
                    // Rows that fail to parse, lack the prefix or point at a surviving ticket are
                    // left as they are.
                    val replacements = batch.mapNotNull { row ->
                        if (!row.key.startsWith(key(ReceiptKeyPrefix))) {
                            return@mapNotNull null
                        }
                        val envelope = runCatching { JSON.parseObject(row.value) }
                            .onFailure { t -> if (t is CancellationException) throw t }
                            .onFailure { t ->
                                CoreLogger.e(
                                    "DiningQueue",
                                    "读取排队回执失败 receipt=$row",
                                    t,
                                )
                            }
                            .getOrNull() ?: return@mapNotNull null
                        // The ticket id comes from ticket.id, falling back to the ticketId inside
                        // the nested command JSON string.
                        val ticketId = envelope.getJSONObject("ticket")?.getString("id")
                            ?: envelope.getString("command")?.let { raw ->
                                runCatching { JSON.parseObject(raw)?.getString("ticketId") }
                                    .onFailure { t -> if (t is CancellationException) throw t }
                                    .onFailure { t ->
                                        CoreLogger.e(
                                            "DiningQueue",
                                            "读取排队命令失败 receipt=$row",
                                            t,
                                        )
                                    }
                                    .getOrNull()
                            }
                        if (ticketId !in deletedTicketIds) {
                            return@mapNotNull null
                        }
                        // A matching receipt keeps only its sourceSn and is marked ticketPurged.
                        row.key to JSONObject().apply {
                            this["sourceSn"] = envelope.getString("sourceSn")
                            this["ticketPurged"] = true
                        }.toJSONString()
                    }
                    if (replacements.isNotEmpty()) {
                        kv.insertOrReplaceAll(
                            replacements.map { (entityKey, value) ->
                                CoreKeyValueEntity(entityKey, value)
                            },
                        )
                        // Rewritten receipts are also queued so publish can send them in
                        // ReceiptPurgeLimit batches.
                        retiredReceipts += replacements.map { (entityKey, value) ->
                            CoreKeyValueEntity(entityKey, value)
                        }
                    }
                }
            }
        }
        if (preserveTicketsIssuedAt == null) {
            dao.resetCounters(shopId)
        } else {
            dao.resetCounters(shopId, preserveTicketsIssuedAt)
        }
        countersChanged = true
        // Records "true" only for a full reset.
        put("reset_zero", (preserveTicketsIssuedAt == null).toString())
    }

    /**
     * Each returned entry is keyed by the text after the last colon of the stored key; ids with no
     * row are absent, and a non-numeric value throws NumberFormatException.
     */
    fun longValues(field: String, ids: List<Any>): LinkedHashMap<String, Long> {
        val values = LinkedHashMap<String, Long>()
        ids.asSequence()
            .map { id -> key("$field:$id") }
            .chunked(SqliteVariableLimit)
            .flatMap { keys -> kv.getByKeys(keys) }
            .forEach { row ->
                values[row.key.substringAfterLast(':')] = row.value.toLong()
            }
        return values
    }

    /**
     * For shopId 7 and "last_call" this gives "dining_queue:7:last_call".
     */
    fun key(kind: String): String = "$RootKey:$shopId:$kind"

}

private const val ReceiptKeyPrefix = "receipt:"

/**
 * Batch size shared by history deletion, receipt paging and publish batching.
 */
private const val ReceiptPurgeLimit = 250

private const val SqliteVariableLimit = 500

private const val RootKey = "dining_queue"
