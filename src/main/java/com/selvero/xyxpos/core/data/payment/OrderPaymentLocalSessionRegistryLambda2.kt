/*
 * Bundles the registry's read paths for one captured shop and order as a Function0, with classId
 * choosing which answer invoke returns as Any?. Each branch calls requireScope, builds a
 * SessionKey and calls loadLatest, in that order. Branches 0 to 4 mirror
 * loadCommitProposalPaymentId, loadCommittingCommand, loadPaymentRequest, loadCurrent and
 * loadConsumedPaymentId. Any other classId returns commitPaymentId without a phase filter, so
 * callers must cast the result to the type their classId implies.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry.SessionKey
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class OrderPaymentLocalSessionRegistryLambda2(
    private val builder: OrderPaymentLocalSessionRegistry,
    private val token: ShopDataScopeToken,
    private val shopId: Long,
    private val orderId: Long,
    private val database: CoreRoomDatabase,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // Payment id while COMMITTING, otherwise null.
        0 -> {
            OrderPaymentLocalSessionRegistry.requireScope(
                token,
                shopId,
                orderId,
            )
            val key = SessionKey(shopId, orderId)
            builder.loadLatest(database, token, key)
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
                ?.commitPaymentId
        }
        // Null when no snapshot exists, the phase is not COMMITTING, or the commit input is
        // absent. The init checks make the last case impossible for a COMMITTING snapshot.
        1 -> {
            OrderPaymentLocalSessionRegistry.requireScope(
                token,
                shopId,
                orderId,
            )
            val key = SessionKey(shopId, orderId)
            builder.loadLatest(database, token, key)
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
                ?.let { snapshot ->
                    snapshot.paymentCommitInput?.let { commitInput ->
                        OrderPaymentLocalCommitAuthorization(
                            shopId = shopId,
                            orderId = orderId,
                            sessionId = snapshot.sessionId,
                            paymentId = requireNotNull(snapshot.commitPaymentId),
                            paymentRequest = snapshot.paymentRequest,
                            paymentCommitInput = commitInput,
                        )
                    }
                }
        }
        // The frozen request is returned in every phase, including ACQUIRED.
        2 -> {
            OrderPaymentLocalSessionRegistry.requireScope(
                token,
                shopId,
                orderId,
            )
            val key = SessionKey(shopId, orderId)
            builder.loadLatest(database, token, key)?.paymentRequest
        }
        // Whole snapshot, any phase, or null when none is stored.
        3 -> {
            OrderPaymentLocalSessionRegistry.requireScope(
                token,
                shopId,
                orderId,
            )
            val key = SessionKey(shopId, orderId)
            builder.loadLatest(database, token, key)
        }
        // Payment id only once CONSUMED.
        4 -> {
            OrderPaymentLocalSessionRegistry.requireScope(
                token,
                shopId,
                orderId,
            )
            val key = SessionKey(shopId, orderId)
            builder.loadLatest(database, token, key)
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.CONSUMED }
                ?.commitPaymentId
        }
        else -> {
            // Reached for any classId outside 0 to 4, for example 7. Because init allows a
            // positive commitPaymentId in any phase, this can return an id even for an ACQUIRED
            // snapshot.
            OrderPaymentLocalSessionRegistry.requireScope(token, shopId, orderId)
            val key = SessionKey(shopId, orderId)
            builder.loadLatest(database, token, key)?.commitPaymentId
        }
    }
}
