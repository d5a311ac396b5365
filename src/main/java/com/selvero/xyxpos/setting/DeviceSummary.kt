package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.device.BackendDeviceType

/**
 * 设备摘要。
 *
 * @property type 设备类型；默认空值。
 * @property typeText 设备类型展示文本；默认展示 `--`。
 * @property nameText 设备名称展示文本；默认展示 `--`。
 * @property online 联网状态；默认空值。
 * @property isHost 是否为主机；默认空值。
 */
internal data class DeviceSummary(
    val type: BackendDeviceType? = null,
    val typeText: String = "--",
    val nameText: String = "--",
    val online: Boolean? = null,
    val isHost: Boolean? = null,
)
