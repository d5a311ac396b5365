package com.selvero.xyxpos.ordersystem.device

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
