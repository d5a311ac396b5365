package com.selvero.xyxpos.setting

/**
 * devices may be null, while runtimeStatuses is always a list, possibly empty.
 */
data class SettingPrinterRuntimeSnapshot(
    val shopId: Long,
    val devices: List<*>?,
    val runtimeStatuses: List<*>)
