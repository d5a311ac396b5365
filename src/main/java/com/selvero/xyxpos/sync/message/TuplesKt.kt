/*
 * Works out the terminal serial numbers a business message is replayed to. It starts from the
 * normal route resolution over the connected terminals. For persistently delivered, relayed types
 * it then widens that route to every known terminal.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageRouteResolver
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import com.selvero.xyxpos.sync.message.requiresPersistentDelivery
import com.selvero.xyxpos.sync.message.resolveBusinessMessageTargetSns
import com.selvero.xyxpos.sync.message.shouldRelayIncomingBusinessMessage
import com.selvero.xyxpos.sync.model.SyncPeer

fun BusinessMessage.resolveBusinessReplayTargetSns(
    allSnsSet: Set<String>,
    connectedTerminalSns: List<SyncPeer>,
    snapshotExcludesPrimaryTerminal: Boolean?
): List<String> {
    val fallbackTargetSns = resolveBusinessMessageTargetSns(
        this,
        connectedTerminalSns,
        emptyList(),
        BusinessMessageRouteResolver.INSTANCE,
        snapshotExcludesPrimaryTerminal
    )
    // Only an explicit false returns the plain route here; a null flag goes on to the widening
    // below.
    if (snapshotExcludesPrimaryTerminal == false ||
        !type.requiresPersistentDelivery() ||
        !shouldRelayIncomingBusinessMessage(type) ||
        allSnsSet.isEmpty()
    ) {
        return fallbackTargetSns
    }
    if (type in ReplicaSnapshotDelivery.coveredTypes) {
        // Types covered by replica snapshots are only replayed to known terminals
        return fallbackTargetSns.filter(allSnsSet::contains)
    }
    // Resolves again as if the message were addressed to every known serial, with the flag forced
    // to true, so terminals the original targets left out are reached as well.
    val originTargetSns = resolveBusinessMessageTargetSns(
        copy(targetSns = allSnsSet),
        connectedTerminalSns,
        emptyList(),
        BusinessMessageRouteResolver.INSTANCE,
        true
    )
    // distinct keeps first occurrences, so the ordinary targets stay in front; for example,
    // fallback [A, B] and origin [B, C] give [A, B, C].
    return (fallbackTargetSns + originTargetSns).distinct()
}
