/*
 * Runs one of two sync-ledger updates for a single event and peer device, chosen by kind. Mode 0
 * looks up the shop's inbox row; when it is an ORDER_SYNC_TASK row from that peer in REJECTED
 * state whose stored error reports failure, it asks the DAO to recover the route rejection and
 * returns true only if exactly one row changed. Any other kind marks the peer as acknowledged on
 * the outbox row, unless the peer is not a target or has a terminal rejection, and returns Unit.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import org.json.JSONObject

class SyncEventLedgerExternalSyntheticLambda3(
    val database: CoreRoomDatabase,
    val eventId: String,
    val shopId: Long,
    val peerSn: String,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val dao = database.syncLedgerDao()
                val inbox = dao.getInbox(shopId, eventId)
                var recovered = false
                if (inbox != null) {
                    val lastError = inbox.lastError
                    if (lastError != null && inbox.eventType == "ORDER_SYNC_TASK") {
                        if (inbox.sourceSn == peerSn && inbox.state == "REJECTED") {
                            // Only a stored peer result that reports failure counts as a route rejection.
                            val rejected = runCatching {
                                // Malformed JSON or a missing result or success key throws and
                                // counts as not rejected, so nothing is recovered.
                                !JSONObject(lastError).getJSONObject("result").getBoolean("success")
                            }.getOrDefault(false)
                            // The DAO call runs only when rejected is true; an update count other
                            // than 1 leaves the result false.
                            if (rejected && dao.recoverInboxRouteRejection(shopId, eventId, peerSn, lastError) == 1) {
                                recovered = true
                            }
                        }
                    }
                }
                return recovered
            }
            else -> {
                val dao = database.syncLedgerDao()
                val outbox = dao.getOutbox(eventId)
                // A row owned by another shop is ignored.
                if (outbox != null && outbox.shopId == shopId) {
                    val state = try {
                        RxJavaPlugins.validate(outbox)
                    } catch (e: Throwable) {
                        // A row whose stored state fails validation is quarantined and otherwise
                        // left unchanged.
                        SyncEventLedger.quarantineOutboxIntegrityFailure(dao, outbox, e, System.currentTimeMillis())
                        return Unit
                    }
                    if (state.targetSns.contains(peerSn)) {
                        val terminalRejections = state.terminalRejections
                        // A target with a terminal rejection is not marked as acknowledged.
                        if (terminalRejections.any { it.targetSn == peerSn }) {
                            return Unit
                        }
                        SyncEventLedger.updateDeliveryState(
                            dao,
                            outbox,
                            state.acknowledgedSns + peerSn,
                            terminalRejections,
                            System.currentTimeMillis(),
                        )
                    }
                }
                return Unit
            }
        }
    }
}
