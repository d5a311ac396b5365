/*
 * Reads the newest local payment-session snapshot for a shop and order through the PayStatus
 * companion held in boundary, then narrows it by phase to answer one question at a time: the whole
 * snapshot, its frozen request, a commit authorization, or the frozen payment id while COMMITTING
 * or CONSUMED. Every public loader first calls requireScope, then builds a SessionKey and goes
 * through loadLatest. No loader writes anything. next builds the successor snapshot that the
 * compare-and-set writers in the companion Function0 classes hand to boundary.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.ConcurrentHashMap

internal class OrderPaymentLocalSessionRegistry {
    /**
     * All reads and compare-and-set writes in these files go through this companion, always given
     * the database, the scope token, the shop id and the order id.
     */
    internal val boundary: PayStatus.Companion = PayStatus

    /**
     * Entries are keyed by value-equal SessionKey, so every lookup for the same shop and order
     * hits the same entry. Lambda0 reads this map after a successful release; ConcurrentHashMap
     * rejects null keys and values.
     */
    internal val parts = ConcurrentHashMap<SessionKey, Any>()

    suspend fun loadCurrent(
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentLocalSessionSnapshot? {
        // Runs before any read, so a token outside its current write scope for this shop, or an
        // order id of zero or less, throws before the database is touched.
        requireScope(scopeToken, shopId, orderId)
        val key = SessionKey(shopId, orderId)
        return loadLatest(database, scopeToken, key)
    }

    suspend fun loadPaymentRequest(
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentSessionRequest? {
        requireScope(scopeToken, shopId, orderId)
        val key = SessionKey(shopId, orderId)
        val snapshot = loadLatest(database, scopeToken, key)
        return snapshot?.paymentRequest
    }

    suspend fun loadCommittingCommand(
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentLocalCommitAuthorization? {
        requireScope(scopeToken, shopId, orderId)
        val key = SessionKey(shopId, orderId)
        // Any phase other than COMMITTING turns into null here, so the whole call returns null.
        val snapshot = loadLatest(database, scopeToken, key)
            ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
        val commitInput = snapshot?.paymentCommitInput
        // For a validated COMMITTING snapshot the init block already guarantees a commit input, so
        // this branch is null only when no COMMITTING snapshot exists.
        return if (snapshot != null && commitInput != null) {
            // The snapshot init requires commitPaymentId for COMMITTING, so for a constructed
            // snapshot this requireNotNull does not throw; toLong on a Long returns the same
            // value.
            val authorizationCommitPaymentId = requireNotNull(snapshot.commitPaymentId).toLong()
            OrderPaymentLocalCommitAuthorization(
                shopId = shopId,
                orderId = orderId,
                sessionId = snapshot.sessionId,
                paymentId = authorizationCommitPaymentId,
                paymentRequest = snapshot.paymentRequest,
                paymentCommitInput = commitInput,
            )
        } else {
            null
        }
    }

    suspend fun loadConsumedPaymentId(
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): Long? {
        requireScope(scopeToken, shopId, orderId)
        val key = SessionKey(shopId, orderId)
        // Answers only for CONSUMED: a COMMITTING snapshot holding payment id 42 gives null here
        // but 42 from loadCommitProposalPaymentId.
        return loadLatest(database, scopeToken, key)
            ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.CONSUMED }
            ?.commitPaymentId
    }

    suspend fun loadCommitProposalPaymentId(
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): Long? {
        requireScope(scopeToken, shopId, orderId)
        val key = SessionKey(shopId, orderId)
        return loadLatest(database, scopeToken, key)
            ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
            ?.commitPaymentId
    }

    /**
     * Not suspending; it only splits the key back into shop and order ids for boundary.load.
     */
    internal fun loadLatest(
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken,
        key: SessionKey,
    ): OrderPaymentLocalSessionSnapshot? {
        return boundary.load(database, scopeToken, key.shopId, key.orderId)
    }

    /**
     * Copies every field except phase and version, so the snapshot init checks run again. For
     * example, CONSUMED at version 3 becomes COMMITTING at version 4. Moving to a non-commit phase
     * while paymentCommitInput is still set throws.
     */
    internal fun OrderPaymentLocalSessionSnapshot.next(
        phase: OrderPaymentLocalSessionPhase,
    ): OrderPaymentLocalSessionSnapshot = copy(
        phase = phase,
        version = version + 1,
    )

    data class SessionKey(
        val shopId: Long,
        val orderId: Long,
    )

    companion object {
        // Shared by the registry and its Function0 classes, so every path checks scope the same
        // way.
        fun requireScope(
            token: ShopDataScopeToken,
            shopId: Long,
            orderId: Long,
        ) {
            token.requireCurrentWriteScope(shopId, "支付会话")
            require(orderId > 0) { "支付会话订单 ID 无效" }
        }
    }
}
