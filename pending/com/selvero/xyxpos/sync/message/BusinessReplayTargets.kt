package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery

/**
 * The sync requests whose answers pull recovery data over the network apart from the business
 * writes (master data, manual store and table status requests); they get tighter admission budgets
 * and do not count toward the realtime priority window.
 */
internal fun splitsRecoveryNetworkFromWrites(type: BusinessMessageType): Boolean =
    type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        type == BusinessMessageType.MANUAL_STORE_SYNC_REQUEST ||
        type == BusinessMessageType.TABLE_STATUS_SYNC_REQUEST

/**
 * The targets an outbox event is replayed to: plain routing over the business peers; a host also
 * replays a persistent relayed message to the targets stored with it (only the stored ones for
 * replica-covered types), plain results first and without duplicates.
 */
internal fun resolveBusinessReplayTargetSns(
    message: BusinessMessage,
    storedTargetSns: Set<String>,
    businessPeers: List<SyncPeer>,
    localIsHost: Boolean?,
): List<String> {
    val fallbackTargetSns = resolveBusinessMessageTargetSns(
        message,
        businessPeers,
        emptyList(),
        BusinessMessageRouteResolver.INSTANCE,
        localIsHost,
    )
    // An explicit non-host, a type that is not persistent or not relayed, or no stored targets: plain
    // routing.
    if (localIsHost == false ||
        !message.type.requiresPersistentDelivery() ||
        !shouldRelayIncomingBusinessMessage(message.type) ||
        storedTargetSns.isEmpty()
    ) {
        return fallbackTargetSns
    }
    if (message.type in ReplicaSnapshotDelivery.coveredTypes) {
        return fallbackTargetSns.filter(storedTargetSns::contains)
    }
    val originTargetSns = resolveBusinessMessageTargetSns(
        message.copy(targetSns = storedTargetSns),
        businessPeers,
        emptyList(),
        BusinessMessageRouteResolver.INSTANCE,
        true,
    )
    return (fallbackTargetSns + originTargetSns).distinct()
}

/**
 * After the local import of a relayable message failed, the host still relays it when the failure
 * belongs to this device's import alone (a database or data error); any other failure (a changed
 * shop scope, role or runtime) stops the relay as well.
 */
internal fun shouldRelayAfterIsolatedImportFailure(type: BusinessMessageType, error: Throwable): Boolean =
    shouldRelayIncomingBusinessMessage(type) &&
        (error is android.database.SQLException || error is IllegalArgumentException)

/** Told when an ORDERGO message arrives, with its target sn, so the UI can open the order screen. */
interface OrdergoListener {
    fun onOrdergoReceived(targetSn: String)
}
