/*
 * Runs as a suspend callback after the handling of a persistent business message has failed. It
 * first checks that the message still belongs to the received runtime, then takes the lease
 * reservation's received-at time as the lease token. With that token it marks the message's
 * incoming ledger event as failed, recording the error's text. The shared reference is read only
 * when invoke runs, so it sees whatever reservation was stored by then.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import kotlin.jvm.internal.Ref

/**
 * Releases the inbox lease of a persistent business message whose handling failed: the ledger
 * entry is marked failed under the same lease, so a redelivery can take it again.
 */
internal class SnapshotDeliveryCleanupSchedule3(
    private val leaseReservation: Ref.ObjectRef<Any?>,
    private val manager: BusinessMessageManager,
    private val incomingDatabase: CoreRoomDatabase?,
    private val incomingToken: ShopDataScopeToken?,
    private val persistentInboxEventId: String,
    private val message: BusinessMessage,
    private val throwable: Throwable,
) : suspend () -> Unit {
    override suspend fun invoke() {
        manager.requireReceivedRuntime(message)
        // If the reference holds null or anything other than a SyncInboxLeaseReservation, this
        // throws IllegalStateException naming the message id.
        val leaseToken = checkNotNull((leaseReservation.element as? SyncInboxLeaseReservation)?.leaseReceivedAtMillis) {
            "持久业务消息释放租约时缺少租约令牌 messageId=${message.messageId}"
        }
        // The database and token are nullable in the constructor but required here. A null in
        // either fails before the ledger call is made.
        val released = SyncEventLedger.markIncomingFailedWithLease(
            message.shopId,
            leaseToken,
            checkNotNull(incomingDatabase),
            checkNotNull(incomingToken),
            persistentInboxEventId,
            throwable.toString(),
        )
        // A false result means the ledger did not accept this lease, so the callback throws
        // instead of returning normally.
        check(released) { "业务消息处理租约已失效，无法释放 messageId=${message.messageId}" }
    }
}
