package com.selvero.xyxpos.ordersystem.device

/**
 * name and shopName are always present; the other server fields may be null.
 */
data class DeviceRemoteInfo(
    val id: Long?,
    val sn: String?,
    val name: String,
    val type: String?,
    val bind: Boolean?,
    val host: Boolean?,
    val online: Boolean?,
    val deptId: Long?,
    val shopName: String,
    val deviceConfig: String?,
    val createBy: String?,
    val createTime: String?,
    val lastOnlineTime: String?,
    val resolutionWidth: Int?,
    val resolutionHigh: Int?,
    val remainingMemory: Long?,
    val isLocal: Boolean,
)
