/*
 * Holds one shop's device directory as an encoded records string that is decoded on each devices
 * call. revision hashes every field, so any change to the snapshot changes it.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import org.json.JSONObject
import java.security.MessageDigest

internal data class DeviceDirectorySnapshot(
    val shopId: Long,
    val epoch: Long,
    val leader: String,
    val records: String,
) {
    /**
     * With localSn "A" and directLanSns {"B"}, A is local and online, B is online and C is
     * offline; unbindPending forces offline even for A.
     */
    fun devices(
        localSn: String,
        directLanSns: Set<String>,
    ): List<CoreDeviceRuntimeInfo> = decodeRecords(records).map { device ->
        device.copy(
            isLocal = device.sn == localSn,
            isOnline = !device.unbindPending &&
                (device.sn == localSn || device.sn in directLanSns),
        )
    }

    // SHA-256 over all snapshot fields, as lowercase hex
    @OptIn(ExperimentalStdlibApi::class)
    val revision: String
        get() {
            // Recomputed on every read; fields are joined in the order shopId, leader, epoch,
            // records.
            val bytes = "$shopId|$leader|$epoch|$records".toByteArray(Charsets.UTF_8)
            return MessageDigest.getInstance("SHA-256")
                .digest(bytes).toHexString()
        }

    fun json(): JSONObject = JSONObject()
        .put("shopId", shopId)
        .put("leader", leader)
        .put("epoch", epoch)
        .put("records", records)
        .put("revision", revision)
}
