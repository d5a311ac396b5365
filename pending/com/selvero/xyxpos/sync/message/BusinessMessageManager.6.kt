package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class BusinessMessageManager(
    val localSnProvider: () -> String?,
    val handlers: LinkedHashMap<BusinessMessageType, MutableList<BusinessMessageHandler>> = LinkedHashMap(),
) {
    fun registerHandler(type: BusinessMessageType, handler: BusinessMessageHandler) {
        // Handlers for one type run in registration order, and adding the same handler twice runs
        // it twice.
        handlers.getOrPut(type) { mutableListOf() }.add(handler)
    }

    suspend fun processIncomingMessageWithinVersionBoundary(
        message: BusinessMessage,
        handlers: List<BusinessMessageHandler>,
        sendAckIfRequired: () -> Unit,
        versionBoundaryHeld: Boolean,
    ) {
        requireReceivedRuntime(message)
        val rawIdempotencyKey = message.messageId
        val type = message.type
        val incomingEnvelopePersistenceRequired = requiresPersistentDelivery(type)
        val receivedDatabase = if (incomingEnvelopePersistenceRequired) {
            // Persistent types need the received database; when it is missing, this throws before
            // the try and reaches the caller.
            checkNotNull(message.receivedDatabase)
        } else {
            null
        }
        val receivedShopScopeToken = message.receivedShopScopeToken
        val idempotencyKey = if (incomingEnvelopePersistenceRequired) {
            try {
                create(
                    shopId = message.shopId,
                    sourceSn = message.sourceSn,
                    messageId = rawIdempotencyKey,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CoreLogger.e(
                    tag = "BusinessMessageManager",
                    message = "business message rejected because persistent identity is invalid type=$type",
                    throwable = error,
                )
                // An invalid persistent identity drops the message before any reservation, with no
                // ack.
                return
            }
        } else {
            rawIdempotencyKey
        }

        // Both are written by the reservation ledger phase; BUSY stays when nothing was reserved.
        var inboxReserved = false
        var lease = SyncInboxLeaseReservation(SyncInboxReservation.BUSY)
        processIncomingMessageWithinVersionBoundaryLedgerPhase(versionBoundaryHeld, this, message) {
            lease = processIncomingMessageWithinVersionBoundaryReservation(
                incomingEnvelopePersistenceRequired = incomingEnvelopePersistenceRequired,
                manager = this,
                message = message,
                receivedDatabase = receivedDatabase,
                receivedShopScopeToken = receivedShopScopeToken,
                idempotencyKey = idempotencyKey,
            )
            inboxReserved = true
        }

        // Handlers run only on ACQUIRED. A DUPLICATE still gets handleDuplicate, relay and ack;
        // TERMINAL_REJECTED and BUSY return with no ack.
        when (lease.reservation) {
            SyncInboxReservation.DUPLICATE -> {
                handlers.forEach { handler -> handler.handleDuplicate(message) }
                when {
                    message.suppressRelayAfterLocalHandling -> Unit
                    else -> relayIncomingMessageIfNeeded(message)
                }
                if (message.requireAck) {
                    sendAckIfRequired()
                }
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message duplicate acknowledged type=$type, messageId=${message.messageId}",
                )
                return
            }

            SyncInboxReservation.TERMINAL_REJECTED -> {
                CoreLogger.w(
                    tag = "BusinessMessageManager",
                    message = "business message terminal rejection skipped type=$type, messageId=${message.messageId}",
                )
                return
            }

            SyncInboxReservation.BUSY -> {
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message processing skipped type=$type, messageId=${message.messageId}",
                )
                return
            }

            SyncInboxReservation.ACQUIRED -> Unit
        }

        val result = runCatching {
            // This second check runs inside runCatching, so a failure here goes through the
            // failure step, unlike the first check, which propagates straight to the caller.
            requireReceivedRuntime(message)

            // A node that is not targeted skips its handlers but still relays and acks.
            if (shouldHandleBusinessMessageLocally(message, localSnProvider())) {
                handlers.forEach { handler -> handler.handle(message) }
            } else if (handlers.isNotEmpty()) {
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message local handler skipped because local node is not targeted " +
                        "type=$type, messageId=${message.messageId}",
                )
            }
            if (message.suppressRelayAfterLocalHandling) {
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message relay suppressed after local handling " +
                        "type=$type, messageId=${message.messageId}",
                )
            } else {
                relayIncomingMessageIfNeeded(message)
            }
            processIncomingMessageWithinVersionBoundaryLedgerPhase(versionBoundaryHeld, this, message) {
                processIncomingMessageWithinVersionBoundaryAction(
                    incomingEnvelopePersistenceRequired = incomingEnvelopePersistenceRequired,
                    inboxReserved = inboxReserved,
                    lease = lease,
                    manager = this,
                    receivedDatabase = receivedDatabase,
                    receivedShopScopeToken = receivedShopScopeToken,
                    idempotencyKey = idempotencyKey,
                    message = message,
                )
            }
            // The ack is sent only after the action phase succeeds, so any earlier failure leaves
            // the message unacknowledged.
            if (message.requireAck) {
                sendAckIfRequired()
            }
        }

        // A successful run returns here, so the relay and failure steps below only see a thrown
        // error.
        val error = result.exceptionOrNull() ?: return
        try {
            // After a failure, relay is retried only for errors that
            // shouldRelayAfterIsolatedImportFailure accepts, and never on cancellation.
            if (error !is CancellationException &&
                shouldRelayAfterIsolatedImportFailure(message.type, error) &&
                !message.suppressRelayAfterLocalHandling
            ) {
                // A relay error other than cancellation is logged and dropped, so it cannot
                // replace the original error passed to the failure step.
                runCatching { relayIncomingMessageIfNeeded(message) }
                    .onFailure { relayError ->
                        if (relayError is CancellationException) throw relayError
                        CoreLogger.e(
                            tag = "BusinessMessageManager",
                            message = "isolated import relay failed message=$message",
                            throwable = relayError,
                        )
                    }
            }
        } finally {
            // The failure is recorded even when the caller is being cancelled.
            withContext(NonCancellable) {
                processIncomingMessageWithinVersionBoundaryFailure(
                    incomingEnvelopePersistenceRequired = incomingEnvelopePersistenceRequired,
                    inboxReserved = inboxReserved,
                    manager = this@BusinessMessageManager,
                    message = message,
                    error = error,
                    lease = lease,
                    receivedDatabase = receivedDatabase,
                    receivedShopScopeToken = receivedShopScopeToken,
                    idempotencyKey = idempotencyKey,
                    versionBoundaryHeld = versionBoundaryHeld,
                )
            }
        }
        // Only cancellation is rethrown, and only after the failure has been recorded; any other
        // handling error is swallowed here.
        if (error is CancellationException) {
            throw error
        }
    }
}
