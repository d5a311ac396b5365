package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The shop's device directory as the core sees it: a revision counter that readers watch, and the
 * hooks the application installs at start (the directory loader, discovery addresses, the master's
 * heartbeat revision).
 */
object CoreDeviceDirectory {
    @JvmField
    val changes: MutableStateFlow<Long> = MutableStateFlow(0L)

    @JvmField
    val revision: StateFlow<Long> = changes.asStateFlow()

    /**
     * These hooks stay null until assigned; volatile makes an assignment visible across threads.
     */
    /** Loads the directory; true asks the server, false reads what is known locally. */
    @Volatile
    @JvmField
    var loader: (suspend (Boolean) -> List<CoreDeviceRuntimeInfo>)? = null

    /** The directory's LAN addresses of the shop's devices other than the local sn. */
    @Volatile
    @JvmField
    var discoveryAddresses: ((ShopDataScopeToken, String) -> List<String>)? = null

    /** The master (sn) reported this directory revision in its heartbeat. */
    @Volatile
    @JvmField
    var onMasterHeartbeat: ((String, String) -> Unit)? = null

    /** A device of another directory was heard on the LAN. */
    @Volatile
    @JvmField
    var onForeignDevice: ((Any?) -> Unit)? = null

    /** The directory revision a host sends in its heartbeat. */
    @Volatile
    @JvmField
    var heartbeatRevision: (() -> String?)? = null

    /**
     * synchronized keeps the read and increment atomic; concurrent unsynchronized calls could lose
     * a revision step.
     */
    @JvmStatic
    @Synchronized
    fun notifyChanged() {
        changes.value = changes.value + 1L
    }
}
