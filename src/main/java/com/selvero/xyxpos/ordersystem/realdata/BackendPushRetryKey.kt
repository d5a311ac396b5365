package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Carries the BackendPushIdentity fields plus batchNo, so a difference in any field gives a
 * distinct key.
 */
internal data class BackendPushRetryKey(
    val deviceId: Long,
    val shopId: Long,
    val bindingGeneration: Long,
    val deviceSn: String?,
    val deviceType: SyncDeviceType,
    val host: Boolean,
    val batchNo: String
)
