package com.selvero.xyxpos.setting.bean

/**
 * Load state of one local snapshot part: whether a snapshot has been read, a read is running, or
 * the last read failed.
 */
data class SettingContentLoadState(
    val hasSnapshot: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
)
