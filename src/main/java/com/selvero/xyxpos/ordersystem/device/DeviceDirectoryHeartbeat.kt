package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/*
 * The device directory's LAN hooks (CoreDeviceDirectory.discoveryAddresses / onMasterHeartbeat),
 * which DeviceMasterSwitchCoordinator.initialize installs; their dispatch kinds stand in no file.
 */

/** The stored directory's LAN addresses of the shop's devices other than [localSn]. */
internal fun directoryDiscoveryAddresses(token: ShopDataScopeToken, localSn: String): List<String> {
    ShopDataScope.requireUnchanged(token)
    val stored = DeviceDirectoryRepository.context.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("master_device_directory"),
        Context.MODE_PRIVATE,
    ).getString("snapshot:${token.shopId}", null)
    return decodeDiscoveryAddressRows(token.shopId, stored, true)
        .filter { !it.sn.equals(localSn, ignoreCase = true) && it.ipText.isNotBlank() }
        .map { it.ipText }
}

private val heartbeatScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

@Volatile
private var heartbeatRefresh: Job? = null

/**
 * The current master [sn] reported directory [revision] in its heartbeat: unless the directory
 * last read from that master has this revision, it is read again (one read at a time).
 */
internal fun onMasterDirectoryRevision(sn: String, revision: String) {
    val known = DeviceDirectoryRepository.sourceRevision
    if (known != null && known.shopId == ShopDataScope.currentShopIdOrNull() && known.leader == sn &&
        known.revision == revision
    ) return
    if (heartbeatRefresh?.isActive == true) return
    heartbeatRefresh = heartbeatScope.launch {
        try {
            DeviceDirectoryRepository.load(true, false)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e("DeviceDirectory", "主机心跳设备资料刷新失败 sn=$sn", error)
        }
    }
}
