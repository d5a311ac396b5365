/*
 * Handles a failed attempt to process an incoming business message: it releases the persistent
 * ledger lease when this handler had reserved one, clears the in-memory reservation and logs the
 * original error. The release is built as a SnapshotDeliveryCleanupSchedule3 from the shared lease
 * holder and run through the manager's ledger-phase method. Any error from the release is logged
 * and attached to the original throwable as a suppressed exception instead of being thrown.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.recovery.SnapshotDeliveryCleanupSchedule3
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ProcessIncomingMessageWithinVersionBoundary5Failure3(
    private val requiresPersistentLedger: Boolean,
    private val persistentReservationSucceeded: Ref.BooleanRef,
    private val manager: BusinessMessageManager,
    private val message: BusinessMessage,
    private val throwable: Throwable,
    private val leaseReservation: Ref.ObjectRef<Any?>,
    private val incomingDatabase: CoreRoomDatabase?,
    private val incomingToken: ShopDataScopeToken?,
    private val persistentInboxEventId: String,
    private val splitVersionBoundary: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (requiresPersistentLedger && persistentReservationSucceeded.element) {
            val released = runCatching {
                val cleanup = SnapshotDeliveryCleanupSchedule3(
                    leaseReservation,
                    manager,
                    incomingDatabase,
                    incomingToken,
                    persistentInboxEventId,
                    message,
                    throwable
                )
                manager.processIncomingMessageWithinVersionBoundaryLedgerPhase(
                    splitVersionBoundary,
                    manager,
                    message,
                    cleanup
                )
            }
            val error = released.exceptionOrNull()
            if (error != null) {
                // addSuppressed throws IllegalArgumentException when a throwable would suppress
                // itself, so the same object is skipped.
                if (error !== throwable) {
                    throwable.addSuppressed(error)
                }
                CoreLogger.e("BusinessMessageManager", "business message lease release failed message=$message", error)
            }
        }
        val messageId = message.messageId
        // Removing the entry, rather than marking it processed, lets a redelivery with this
        // messageId be claimed again; blank ids never had an entry.
        if (!messageId.isBlank()) {
            synchronized(manager.processedMessageLock) {
                manager.processedMessages.remove(messageId)
            }
        }
        // Runs after both cleanups, so the original error is logged even when the lease release
        // failed.
        CoreLogger.e("BusinessMessageManager", "business message handle failed type=${message.type} message=$message", throwable)
    }
}
