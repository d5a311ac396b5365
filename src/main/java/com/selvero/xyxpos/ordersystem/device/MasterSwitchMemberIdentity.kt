/*
 * Immutable record of one member device's id, type code and three flags.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class MasterSwitchMemberIdentity(
    val deviceId: Long?,
    val deviceTypeCode: String,
    val isHost: Boolean?,
    val isLocal: Boolean,
    val unbindPending: Boolean
)
