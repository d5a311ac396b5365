/*
 * Publishes the latest master connection state as a StateFlow; each update call replaces the whole
 * state.
 */
package com.selvero.xyxpos.core.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoreMasterConnection {
    /** 打开设备列表的回调，由应用注册。 */
    @Volatile
    var openDeviceList: (() -> Unit)? = null

    private val mutableState = MutableStateFlow(CoreMasterConnectionState(false, false, "", null, false))
    val state: StateFlow<CoreMasterConnectionState> = mutableState.asStateFlow()

    fun update(forceBlock: Boolean, isPos: Boolean, localVersion: String, masterVersion: String?, discoveryConfirmed: Boolean) {
        // Blocked when forced, or when a master version is known and differs or either is blank:
        // local 1.2 with master 1.3 blocks, master null does not.
        val connectionState = CoreMasterConnectionState(forceBlock || (masterVersion != null && (localVersion.isBlank() || masterVersion.isBlank() || localVersion != masterVersion)), isPos, localVersion, masterVersion, discoveryConfirmed)
        mutableState.value = connectionState
    }
}
