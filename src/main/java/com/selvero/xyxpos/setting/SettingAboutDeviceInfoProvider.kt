/*
 * Reads local device details for the about page: it ranks network interfaces by name, loads and
 * validates MAC address text from a file, and formats values for display.
 */
package com.selvero.xyxpos.setting

import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * 关于设置页设备信息的本地来源。
 */
internal object SettingAboutDeviceInfoProvider {
    // wlan 网卡优先，其次 eth，其余网卡排在最后。
    internal fun networkInterfacePriority(networkInterface: NetworkInterface): Int {
        // Locale.US keeps the lowercasing independent of the device locale; for example "WLAN0"
        // becomes "wlan0" and ranks 0.
        val name = networkInterface.name.lowercase(Locale.US)
        return when {
            name.startsWith("wlan") -> 0
            name.startsWith("eth") -> 1
            else -> 2
        }
    }

    fun readMacAddressFile(path: String): String? {
        val macFileAddress =
            runCatching {
                // Any read failure yields null, and the trimmed uppercase text is returned only if
                // the MAC check accepts it.
                File(path).readText().trim().uppercase(Locale.US)
            }.getOrNull()
                ?.takeIf(::isUsableMacAddress)

        return macFileAddress
    }

    // 获取失败时返回空列表。
    fun networkInterfaces(): List<NetworkInterface> =
        runCatching {
            // A null enumeration and any thrown exception both give an empty list.
            NetworkInterface
                .getNetworkInterfaces()
                ?.let { interfaces -> Collections.list(interfaces) }
                ?: emptyList()
        }.getOrDefault(emptyList())

    fun isUsableMacAddress(mac: String): Boolean {
        val normalizedMac = mac.trim().uppercase(Locale.US)
        // The MAC must be six colon-separated hex pairs, so "aa:bb:cc:dd:ee:ff" passes once
        // uppercased, and any entry in the listed set is rejected.
        return MAC_ADDRESS_REGEX.matches(normalizedMac) && normalizedMac !in INVALID_MAC_ADDRESSES
    }

    // 空值或空白值展示为 `--`。
    fun toDisplayValue(value: String?): String = value?.trim().orEmpty().ifBlank { "--" }

    val MAC_ADDRESS_REGEX = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")

    val INVALID_MAC_ADDRESSES =
        setOf(
            "00:00:00:00:00:00",
            "02:00:00:00:00:00",
        )
}
