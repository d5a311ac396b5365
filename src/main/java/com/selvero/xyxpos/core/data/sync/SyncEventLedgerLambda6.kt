/*
 * Hands outbox delivery duty over to the current master, chosen by classId, and returns true only
 * when the row changed. Both branches return false for a missing row, another shop or source, an
 * event type outside eventTypes, a COMPLETED or NEEDS_REVIEW state, terminal rejections, or a
 * master missing from the acknowledged set. Branch 0 removes the master from the acknowledged set
 * through updateDeliveryState while other targets or a backend report are still outstanding.
 * Branch 1 narrows targets and acknowledgements to the master alone and marks the row COMPLETED.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger

import org.json.JSONArray

private class SyncEventLedgerLambda6(
    private val database: CoreRoomDatabase,
    private val eventId: String,
    private val shopId: Long,
    private val sourceSn: String,
    private val eventTypes: Set<String>,
    private val masterSn: String,
    private val classId: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val ledgerDao = database.syncLedgerDao() as SyncLedgerDao_Impl
                val outbox = ledgerDao.getOutbox(eventId) ?: return false
                val backendRequired = outbox.backendRequired
                val currentState = outbox.state
                if (
                    outbox.shopId != shopId ||
                    outbox.sourceSn != sourceSn ||
                    outbox.eventType !in eventTypes ||
                    currentState == "COMPLETED" ||
                    currentState == "NEEDS_REVIEW"
                ) {
                    return false
                }
                // A validation failure is not caught and propagates out of invoke.
                val state = RxJavaPlugins.validate(outbox)
                if (
                    masterSn !in state.acknowledgedSns ||
                    state.terminalRejections.isNotEmpty()
                ) {
                    return false
                }
                // Example: targets {A, M, B} with acknowledged {M, A} leave pending {B}.
                val pendingTargets = state.targetSns - state.acknowledgedSns
                // Nothing besides the master is pending and no backend report is outstanding.
                if (
                    pendingTargets.none { it != masterSn } &&
                    (!backendRequired || outbox.backendAcknowledged)
                ) {
                    return false
                }
                // Passes the acknowledgements without the master plus an empty list. With
                // acknowledged {M, A} and master M, {A} is written.
                SyncEventLedger.updateDeliveryState(
                    ledgerDao,
                    outbox,
                    state.acknowledgedSns - masterSn,
                    emptyList(),
                    System.currentTimeMillis(),
                )
                CoreLogger.i(
                    "SyncEventLedger",
                    "旧 ACK 重新交现任主机接管 " +
                        "shopId=$shopId eventId=$eventId master=$masterSn " +
                        "pending=$pendingTargets backendRequired=$backendRequired",
                )
                true
            }
            else -> {
                val ledgerDao = database.syncLedgerDao() as SyncLedgerDao_Impl
                val outbox = ledgerDao.getOutbox(eventId) ?: return false
                val currentState = outbox.state
                if (
                    outbox.shopId != shopId ||
                    outbox.sourceSn != sourceSn ||
                    outbox.eventType !in eventTypes ||
                    currentState == "COMPLETED" ||
                    currentState == "NEEDS_REVIEW"
                ) {
                    return false
                }
                val state = RxJavaPlugins.validate(outbox)
                // Unlike branch 0, this branch also requires the master to be among the targets.
                if (
                    masterSn !in state.targetSns ||
                    masterSn !in state.acknowledgedSns ||
                    state.terminalRejections.isNotEmpty()
                ) {
                    return false
                }
                val targets = listOf(masterSn)
                // Both JSON columns receive the same one-element array, for example ["M1"] when
                // masterSn is M1. Any other targets are dropped.
                val updated = ledgerDao.updateOutboxAfterMemberRemoved(
                    outbox.shopId,
                    System.currentTimeMillis(),
                    outbox.eventId,
                    JSONArray(targets).toString(),
                    JSONArray(targets).toString(),
                    "COMPLETED",
                ) > 0
                // The handover is logged only when the update changed at least one row.
                if (updated) {
                    CoreLogger.i(
                        "SyncEventLedger",
                        "旧主机投递责任移交 shopId=$shopId eventId=$eventId " +
                            "master=$masterSn formerTargets=${state.targetSns} " +
                            "backendRequired=${outbox.backendRequired}",
                    )
                }
                updated
            }
        }
    }
}
