/*
 * Stores payment creation attempt records in a key-value table: each record body sits under a
 * shop-and-attempt key, a pending index per order points at the bodies of non-terminal records,
 * and a remote index maps a payment id to a body key. Reads run in readTransaction, which checks
 * the shop binding around a Room transaction, and writes run in ShopDataScope.transaction.
 * updateAll writes the bodies and keeps both indexes in step with them.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.Callable

/** Room 支付创建意图实现：按 shopId+attemptId 存正文，按订单存未决索引，按支付单号存远端索引。 */
internal class RoomPaymentCreationIntentPersistence(
    internal val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) {
    /**
     * Returns null when no active index entry exists, but throws if the entry points at a missing
     * body.
     */
    fun loadActive(operationId: String): PaymentCreationAttemptRecord? = readTransaction {
        val dao = database.coreKeyValueDao()
        val activeKey = "payment.creation.active.v1.${token.shopId}.$operationId"
        val active = dao.getByKey(activeKey)?.value ?: return@readTransaction null
        val record = dao.getByKey(active)?.value
            ?: error("支付创建活动索引缺少记录")
        decodePaymentCreationAttemptRecord(record)
    }

    fun loadPending(shopId: Long, orderId: Long): List<PaymentCreationAttemptRecord> {
        require(shopId == token.shopId)
        return readTransaction {
            val dao = database.coreKeyValueDao()
            val keys = dao.getByKeyPrefix(
                "payment.creation.pending.v1.$shopId.$orderId.",
            ).map { it.value }.distinct()
            // Returns early so getByKeys is never called with an empty key list.
            if (keys.isEmpty()) return@readTransaction emptyList()
            val values = dao.getByKeys(keys).associateBy { it.key }
            keys.map { key ->
                val value = values[key]?.value ?: error("支付创建未决索引缺少记录")
                // Records marked deleted are dropped from the result, but their pending index
                // entries are left in place.
                decodePaymentCreationAttemptRecord(value).takeIf { !it.isDeleted }
            }.filterNotNull()
        }
    }

    /** 按 paymentId 读取远端索引，再按索引指向的键读取记录。 */
    fun loadByRemotePayment(shopId: Long, paymentId: Long): PaymentCreationAttemptRecord? {
        // The shop id must match the bound token, or require throws before any read.
        require(shopId == token.shopId)
        return readTransaction {
            val dao = database.coreKeyValueDao()
            val key = dao.getByKey("payment.creation.remote.v1.$shopId.$paymentId")?.value
                ?: return@readTransaction null
            val value = dao.getByKey(key)?.value ?: error("支付创建远端索引缺少记录")
            decodePaymentCreationAttemptRecord(value)
        }
    }

    fun updateAll(records: List<PaymentCreationAttemptRecord>) {
        if (records.isEmpty()) return
        require(records.all { it.intent.shopId == token.shopId })
        transaction {
            val dao = database.coreKeyValueDao()
            // Stored versions are read before anything is written, so each check compares against
            // the state before this call.
            val previousById = records.associate {
                it.intent.attemptId to dao.getByKey(recordKey(it))?.value?.let(::decodePaymentCreationAttemptRecord)
            }
            // Records equal to their stored decoded copy are skipped, and so cause no writes.
            val changed = records.filter { previousById[it.intent.attemptId] != it }
            changed.forEach { record ->
                val previous = previousById[record.intent.attemptId]
                // A terminal record may only move to another terminal state: SUCCEEDED to CANCELED
                // passes, while SUCCEEDED to a state outside TERMINAL_STATES throws before any
                // write.
                check(
                    previous == null ||
                        previous.status !in TERMINAL_STATES ||
                        record.status in TERMINAL_STATES,
                ) { "支付创建意图不能跳出终态" }
            }
            dao.insertOrReplaceAll(changed.map {
                CoreKeyValueEntity(key = recordKey(it), value = encodePaymentCreationAttemptRecord(it))
            })
            // 终态意图移出未决索引，其余意图的未决索引指向正文键
            val (finished, pending) = changed.partition { it.status in TERMINAL_STATES }
            // Looking the keys up first means only pending entries that exist are deleted.
            dao.deleteByKeys(dao.getByKeys(finished.map { pendingKey(it) }).map { it.key })
            dao.insertOrReplaceAll(pending.map {
                CoreKeyValueEntity(key = pendingKey(it), value = recordKey(it))
            })
            // Records bound to a remote payment are found again by its id.
            dao.insertOrReplaceAll(changed.mapNotNull { record ->
                record.intent.remotePaymentId?.let { paymentId ->
                    CoreKeyValueEntity(key = "payment.creation.remote.v1.${record.intent.shopId}.$paymentId", value = recordKey(record))
                }
            })
        }
    }

    private fun <T> readTransaction(block: () -> T): T {
        ShopDataScope.requirePublishedBinding(token)
        val result = database.runInTransaction(Callable { block() })
        // The second check makes a binding that changed during the read throw instead of returning
        // that data.
        ShopDataScope.requirePublishedBinding(token)
        return result
    }

    private fun transaction(block: () -> Unit) = ShopDataScope.transaction(database, token, block)

    internal companion object {
        val TERMINAL_STATES = setOf(
            PaymentCreationIntentState.SUCCEEDED,
            PaymentCreationIntentState.EXPIRED,
            PaymentCreationIntentState.CANCELED,
        )

        // For shopId 7, orderId 42 and attemptId a1, this gives
        // payment.creation.pending.v1.7.42.a1. The trailing dot in the loadPending prefix keeps
        // order 4 from matching order 42.
        fun pendingKey(record: PaymentCreationAttemptRecord): String {
            val intent = record.intent
            return "payment.creation.pending.v1.${intent.shopId}.${intent.orderId}.${record.intent.attemptId}"
        }

        fun recordKey(record: PaymentCreationAttemptRecord): String {
            val intent = record.intent
            return "payment.creation.intent.v1.${intent.shopId}.${intent.attemptId}"
        }
    }
}
