package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import org.json.JSONObject

/**
 * Reads a device's master-switch reply, as the device-control handler and the handoff session
 * write it: "sn" is the answering device, "master"/"masterEpoch"/"masterLeaseId" the fence it
 * acknowledges in [shopId]. A blank master means it acknowledges none.
 */
internal fun MasterSwitchConfirmation.Companion.decode(body: JSONObject, shopId: Long): MasterSwitchConfirmation {
    val master = body.optString("master")
    val fence = if (master.isBlank()) {
        null
    } else {
        SyncLeaderFenceToken(shopId, body.getLong("masterEpoch"), master, body.optString("masterLeaseId"))
    }
    return MasterSwitchConfirmation(fence, body.getString("sn"))
}
