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

/** The retry key of one push batch: the identity it was received under and its batch number. */
internal fun backendPushRetryKey(identity: BackendPushIdentity, batchNo: String): BackendPushRetryKey =
    BackendPushRetryKey(
        identity.deviceId,
        identity.shopId,
        identity.bindingGeneration,
        identity.deviceSn,
        identity.deviceType,
        identity.host,
        batchNo,
    )
