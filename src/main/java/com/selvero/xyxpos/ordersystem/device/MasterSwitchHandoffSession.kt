/*
 * Holds a master handoff's transaction id with the previous and next leader fences, and serializes
 * them to JSON.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import org.json.JSONObject

internal data class MasterSwitchHandoffSession(
    val transactionId: String,
    val previous: SyncLeaderFenceToken,
    val next: SyncLeaderFenceToken
) {
    fun encode(): JSONObject {
        // Both "sn" and "master" carry leaderSn, and a null leaseId is written as an empty string.
        fun fence(value: SyncLeaderFenceToken): JSONObject {
            return JSONObject()
                .put("sn", value.leaderSn)
                .put("master", value.leaderSn)
                .put("masterEpoch", value.epoch)
                .put("masterLeaseId", value.leaseId.orEmpty())
        }
        return JSONObject()
            .put("id", transactionId)
            .put("previous", fence(previous))
            .put("next", fence(next))
    }
}
