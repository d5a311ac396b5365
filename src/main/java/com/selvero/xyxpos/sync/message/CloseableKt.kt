/*
 * Handles master-data sync requests this device sent: one function gives the reason a request no
 * longer needs an answer, and the other redirects it to a newly selected master. Both return null
 * unless the message is such a request from the local sn, for the expected positive shop, at or
 * above minVersion.
 */
@file:JvmName("CloseableKt")

package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.request
import java.util.UUID

fun completedMasterDataRequestReason(
    message: BusinessMessage,
    localSn: String,
    expectedShopId: Long?,
    minVersion: Long,
    becameHost: Boolean?,
    currentHostSn: String?,
    currentHostAcked: (String) -> Boolean
): String? {
    val requester = localSn
    if (
        message.type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        requester.isBlank() || message.sourceSn != requester ||
        expectedShopId == null || expectedShopId <= 0L ||
        message.shopId != expectedShopId ||
        message.masterDataVersion < minVersion
    ) return null
    // A true becameHost settles the request at once, a null leaves it open, and a false waits for
    // the current host's acknowledgement.
    if (becameHost == true) return "requester_became_master"
    if (becameHost != false) return null
    return currentHostSn
        ?.takeIf { it.isNotBlank() && it != requester && currentHostAcked(it) }
        ?.let { "current_master_acknowledged peer=$it" }
}

fun rerouteMasterDataRequest(
    message: BusinessMessage,
    localSn: String,
    expectedShopId: Long,
    minVersion: Long,
    selectedMasterSn: String?
): BusinessMessage? {
    val owner = localSn
    if (
        message.type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        message.sourceSn != owner || owner.isBlank() ||
        message.shopId != expectedShopId ||
        expectedShopId <= 0L ||
        message.masterDataVersion < minVersion ||
        selectedMasterSn.isNullOrBlank() ||
        selectedMasterSn == owner || message.targetSns == setOf(selectedMasterSn)
    ) return null
    // The new id is a name-based UUID of the old id and the master sn, so rerouting the same
    // message to the same master always gives the same id.
    return message.copy(
        messageId = UUID.nameUUIDFromBytes(
            "master-data-reroute:${message.messageId}:$selectedMasterSn".toByteArray()
        ).toString(),
        targetSns = setOf(selectedMasterSn)
    )
}
