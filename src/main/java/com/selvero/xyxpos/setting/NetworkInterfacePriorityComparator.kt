/*
 * Orders network interfaces ascending by the provider's name-based rank, so wlan sorts first, then
 * eth, then all others.
 */
package com.selvero.xyxpos.setting

import java.net.NetworkInterface

internal object NetworkInterfacePriorityComparator : Comparator<NetworkInterface> {
    override fun compare(a: NetworkInterface, b: NetworkInterface): Int =
        compareValues(
            SettingAboutDeviceInfoProvider.networkInterfacePriority(a),
            SettingAboutDeviceInfoProvider.networkInterfacePriority(b),
        )
}
