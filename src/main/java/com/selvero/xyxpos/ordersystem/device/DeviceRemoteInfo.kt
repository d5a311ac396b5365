package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject

/**
 * sn, name and shopName are always present; the other server fields may be null, and the fields
 * only the backend's device list carries default to null.
 */
data class DeviceRemoteInfo(
    val id: Long?,
    val sn: String,
    val name: String,
    val type: String?,
    val bind: Boolean?,
    val host: Boolean?,
    val online: Boolean? = null,
    val deptId: Long?,
    val shopName: String,
    val deviceConfig: String? = null,
    val createBy: String? = null,
    val createTime: String? = null,
    val lastOnlineTime: String? = null,
    val resolutionWidth: Int? = null,
    val resolutionHigh: Int? = null,
    val remainingMemory: Long? = null,
    val isLocal: Boolean,
)

/**
 * Both sides are trimmed and compared case-sensitively. Example: " A1 " matches "A1", and a blank
 * expected value never matches, not even a blank row.
 */
internal fun String?.deviceSnMatchesExactly(rowSn: String?): Boolean =
    orEmpty().trim().let { expected ->
        expected.isNotEmpty() && rowSn.orEmpty().trim() == expected
    }

internal fun toDeviceRemoteInfo(data: JSONObject): DeviceRemoteInfo {
    return DeviceRemoteInfo(
        id = data.getLong("id"),
        sn = data.getString("sn").orEmpty(),
        name = data.getString("name").orEmpty(),
        type = data.getString("type").orEmpty(),
        bind = data.getBoolean("bind"),
        host = data.getBoolean("host"),
        online = data.getBoolean("online"),
        deptId = data.getLong("deptId") ?: data.getString("deptId")?.toLongOrNull(),
        shopName = data.getString("shopName").orEmpty(),
        deviceConfig = data.getString("deviceConfig").orEmpty(),
        createBy = data.getString("createBy").orEmpty(),
        createTime = data.getString("createTime").orEmpty(),
        lastOnlineTime = data.getString("lastOnlineTime").orEmpty(),
        resolutionWidth = data.getInteger("resolutionWidth"),
        resolutionHigh = data.getInteger("resolutionHigh"),
        remainingMemory = data.getLong("remainingMemory"),
        isLocal = data.getBoolean("isLocal") ?: true,
    )
}

internal fun withUploadState(info: DeviceRemoteInfo): DeviceRemoteInfo = info.copy(isLocal = true)

internal fun DeviceRemoteInfo.toJsonObject(): JSONObject =
    JSONObject().apply {
        // The keys mirror those read by toDeviceRemoteInfo, including isLocal.
        put("bind", bind)
        put("createBy", createBy)
        put("createTime", createTime)
        put("deptId", deptId)
        put("deviceConfig", deviceConfig)
        put("host", host)
        put("id", id)
        put("lastOnlineTime", lastOnlineTime)
        put("name", name)
        put("online", online)
        put("remainingMemory", remainingMemory)
        put("resolutionHigh", resolutionHigh)
        put("resolutionWidth", resolutionWidth)
        put("shopName", shopName)
        put("sn", sn)
        put("type", type)
        put("isLocal", isLocal)
    }
