/*
 * Releases an order's payment session lease stored in the key-value store. loadState checks the
 * shop scope token against the order, reads the value under the queue's key and has the queue
 * decode it. release builds the transition from releaseTransition and runs it at once. A matching
 * release writes a new state through the queue's persistIfNewer: the version is one higher, the
 * lease is removed and a release receipt is added. The result is a decision holding whether the
 * request was accepted, the current state and whether the stored state changed.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class OrderPaymentSessionLeaseRegistry(
    private val queue: OrderPaymentSessionReleaseQueue,
    private val clock: () -> Long = System::currentTimeMillis
) {

    data class LeaseKey(val shopId: Long, val orderId: Long)

    /** The stored lease state of the order, or null when none is stored. */
    internal fun loadState(database: CoreRoomDatabase, token: ShopDataScopeToken, key: LeaseKey): OrderPaymentSessionLeaseState? {
        /**
         * The scope check runs before the database is read.
         */
        OrderPaymentSessionReleaseQueue.requireScope(token, key.shopId, key.orderId)
        return database.coreKeyValueDao().getByKey(OrderPaymentSessionReleaseQueue.key(key.shopId, key.orderId))?.value
            ?.let { queue.decode(key.shopId, key.orderId, it) }
    }

    fun load(shopId: Long, orderId: Long, database: CoreRoomDatabase, token: ShopDataScopeToken): OrderPaymentSessionLeaseState? =
        loadState(database, token, LeaseKey(shopId, orderId))

    /** Releases the lease that sessionId and holderSn hold (see releaseTransition). */
    fun release(
        shopId: Long,
        orderId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sessionId: String,
        holderSn: String
    ): OrderPaymentSessionReleaseDecision = releaseTransition(database, token, shopId, orderId, sessionId, holderSn)()

    // 只有会话 ID 与持有设备都匹配当前租约时才释放；租约已释放时，与最后一次释放回执一致的重复请求仍视为接受。
    internal fun releaseTransition(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        sessionId: String,
        holderSn: String
    ): () -> OrderPaymentSessionReleaseDecision = {
        val key = LeaseKey(shopId, orderId)
        val state = loadState(database, token, key)
        val lease = state?.lease
        when {
            // With no stored state there is nothing to release, so the request is refused and no
            // state is returned.
            state == null -> OrderPaymentSessionReleaseDecision(false, null, false)
            lease == null -> {
                val receipt = state.lastReleaseReceipt
                // This is a repeat of an earlier release: it is accepted only if both the session
                // ID and the holder match the last receipt, and stateChanged stays false either
                // way.
                val accepted = receipt != null && receipt.sessionId == sessionId && receipt.holderSn == holderSn
                OrderPaymentSessionReleaseDecision(accepted, state, false)
            }
            lease.sessionId == sessionId && lease.holderSn == holderSn -> {
                // A single clock reading stamps both updatedAtMillis and the receipt's
                // releasedAtMillis, so the two always agree.
                val now = clock()
                val released = state.copy(
                    version = nextPaymentSessionStateVersion(state.version),
                    updatedAtMillis = now,
                    lease = null,
                    lastReleaseReceipt = OrderPaymentSessionReleaseReceipt(sessionId, holderSn, now)
                )
                // persistIfNewer may decline the write, and its result sets both accepted and
                // stateChanged.
                val persisted = queue.persistIfNewer(database, token, released)
                // 写入未生效时以库中最新状态为准，读取不到则保留原状态。
                val current = if (persisted) released else loadState(database, token, key) ?: state
                // For example, a lease (s1, A) at version 4 released by (s1, A) is written as
                // version 5 with decision (true, new state, true); if the write is declined, the
                // decision is (false, stored state, false).
                OrderPaymentSessionReleaseDecision(persisted, current, persisted)
            }
            else -> OrderPaymentSessionReleaseDecision(false, state, false)
        }
    }
}
