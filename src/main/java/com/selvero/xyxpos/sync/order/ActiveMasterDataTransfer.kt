/*
 * Holds the mutable state of one transfer: its intent, an optional task id, and a flag for whether
 * the transport send returned.
 */
package com.selvero.xyxpos.sync.order

data class ActiveMasterDataTransfer(
    var intent: MasterDataTransferIntent,
    var taskId: String?,
    var transportSendReturned: Boolean
)
