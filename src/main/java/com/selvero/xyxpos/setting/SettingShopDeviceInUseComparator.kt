/*
 * Orders shop device states by inUse in descending order, because it compares b before a.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

internal object SettingShopDeviceInUseComparator : Comparator<SettingShopDeviceUiState> {
    override fun compare(
        a: SettingShopDeviceUiState,
        b: SettingShopDeviceUiState,
    ): Int = compareValues(b.inUse, a.inUse)
}
