package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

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
