/*
 * Parses heartbeat and heartbeat-ack JSON bodies from peers into payload objects. decode throws
 * when heartbeatId, sn, a positive shopId, a real boolean isHost or a known deviceType is missing;
 * all other fields fall back to defaults or null.
 */
package com.selvero.xyxpos.sync.presence

import com.selvero.xyxpos.sync.model.SyncDeviceType
import org.json.JSONObject

/**
 * Reads device heartbeats and their acks from the JSON bodies that peers send.
 */
object DeviceHeartbeatCodec {

    fun decode(rawBody: String): DeviceHeartbeatPayload {
        val root = JSONObject(rawBody)
        val heartbeatId = root.getString("heartbeatId")
        val sn = root.getString("sn")
        // A missing, zero or negative shopId (for example -5) rejects the heartbeat.
        val shopId = root.optLong("shopId", 0L).takeIf { it > 0L }
            ?: throw IllegalArgumentException("心跳缺少有效 shopId")
        // The cast rejects a string "true" or a number. A missing key already throws in get.
        val host = root.get("isHost") as? Boolean
            ?: throw IllegalArgumentException("心跳缺少有效 isHost")
        // valueOf throws on any name that is not an exact enum constant.
        val deviceType = SyncDeviceType.valueOf(root.getString("deviceType"))
        val roleRevision = root.optLong("roleRevision", 0L)
        val backendDeviceId = root.optLong("backendDeviceId", 0L).takeIf { it > 0L }
        // A negative value, including the -1 default, becomes null, while 0 is kept.
        val remainingMemoryBytes = root.optLong("remainingMemory", -1L).takeIf { it >= 0L }
        val processStartedAtMillis = root.optLong("processStartedAtMillis", 0L)
        val sentAtMillis = root.optLong("sentAtMillis", 0L)
        // An absent key gives null, which is distinct from an empty set. More than 512 entries or
        // any blank entry rejects the whole heartbeat, and duplicates collapse.
        val authoritativeOnlineSns = if (root.has("authoritativeOnlineSns")) {
            val values = root.getJSONArray("authoritativeOnlineSns")
            require(values.length() <= 512) { "主机在线快照节点数超过上限" }
            buildSet<String> {
                for (index in 0 until values.length()) {
                    val value = values.getString(index)
                    require(value.isNotBlank()) { "主机在线快照包含空节点" }
                    add(value)
                }
            }
        } else {
            null
        }
        // For the two revision strings, an empty string or the literal text "null" counts as
        // absent.
        return DeviceHeartbeatPayload(
            heartbeatId = heartbeatId,
            sn = sn,
            shopId = shopId,
            isHost = host,
            deviceType = deviceType,
            roleRevision = roleRevision,
            backendDeviceId = backendDeviceId,
            remainingMemory = remainingMemoryBytes,
            processStartedAtMillis = processStartedAtMillis,
            sentAtMillis = sentAtMillis,
            authoritativeOnlineSns = authoritativeOnlineSns,
            deviceDirectoryRevision = root.optString("deviceDirectoryRevision")
                .takeIf { it.isNotBlank() && it != "null" },
            replicaSnapshotSession = root.optString("replicaSnapshotSession")
                .takeIf { it.isNotBlank() && it != "null" }
        )
    }

    fun decodeAck(rawBody: String): DeviceHeartbeatAckPayload {
        val root = JSONObject(rawBody)
        return DeviceHeartbeatAckPayload(
            heartbeatId = root.getString("heartbeatId"),
            acknowledgedAtMillis = root.optLong("acknowledgedAtMillis", 0L),
            replicaSnapshotRequired = if (root.isNull("replicaSnapshotRequired")) {
                null
            } else {
                root.get("replicaSnapshotRequired") as? Boolean
                    ?: throw IllegalArgumentException("副本恢复标志必须为布尔值")
            },
            replicaSnapshotSession = root.optString("replicaSnapshotSession")
                .takeIf { it.isNotBlank() && it != "null" }
        )
    }
}
