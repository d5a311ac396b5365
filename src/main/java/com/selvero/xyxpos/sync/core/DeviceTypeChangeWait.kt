package com.selvero.xyxpos.sync.core

import kotlinx.coroutines.CompletableDeferred

/**
 * 设备类型切换请求的等待项。
 */
internal data class DeviceTypeChangeWait(
    val key: DeviceTypeChangeWaitKey,
    val origin: DeviceControlRequestContext,
    val localSn: String,
    val requestId: String,
    val masterSn: String,
    val masterSinceMillis: Long,
    val requestBody: String,
    val completion: CompletableDeferred<Any>,
)
