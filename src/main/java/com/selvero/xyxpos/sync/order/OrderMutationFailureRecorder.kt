/*
 * Records a failed order mutation with two ledger calls made in sequence, both scoped to the shop
 * of the expected token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger

/** Marks the leased inbox event as failed and schedules the outgoing command for retry. */
internal class OrderMutationFailureRecorder(
    private val database: CoreRoomDatabase,
    private val expectedShopToken: ShopDataScopeToken,
    private val inboxEventId: String,
    private val leaseReceivedAtMillis: Long,
    private val throwable: Throwable,
    private val envelope: OrderMutationEnvelope
) {
    suspend fun run() {
        // The lease receive time is passed as the lease token, and the error is stored as the
        // throwable's toString, which keeps the class name and message; if this call throws, no
        // retry is scheduled.
        SyncEventLedger.markIncomingFailedWithLease(
            shopId = expectedShopToken.shopId,
            database = database,
            expectedShopToken = expectedShopToken,
            eventId = inboxEventId,
            leaseToken = leaseReceivedAtMillis,
            error = throwable.toString()
        )
        // The retry is keyed by the envelope's command id rather than the inbox event id.
        SyncEventLedger.scheduleOutgoingRetry(
            shopId = expectedShopToken.shopId,
            database = database,
            expectedShopToken = expectedShopToken,
            eventId = envelope.commandId
        )
    }
}
