/*
 * Builds the device list for the expected shop from three sources: the local device, LAN peers and
 * the known-devices store. It then reconciles that list with a per-shop roster kept in shared
 * preferences and overlays unbind state. A nested validity check runs again between steps, so a
 * stale caller, origin, directory snapshot or shop scope ends the load. The roster is merged under
 * one lock in a read-only pass, and a write pass follows only if the stored copy differs.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.resolve
import com.selvero.xyxpos.sync.model.SyncRuntimeReadContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.applyLocalConfigInternal
import com.selvero.xyxpos.sync.XLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import retrofit2.SyncLocalConfigPrefs

/**
 * expectedToken must be the active shop scope; discoverIfNeeded allows a one-time local-config
 * apply when nothing is known, and validateOrigin is joined into every validity check.
 */
internal suspend fun loadDeviceRuntimeSnapshot(
    context: Context,
    expectedToken: ShopDataScopeToken,
    discoverIfNeeded: Boolean,
    origin: SyncRuntimeReadContext,
    validateOrigin: () -> Unit
): List<CoreDeviceRuntimeInfo> {
    val appContext = context.applicationContext
    val callerContext = currentCoroutineContext()
    // Captured before any reads, so later checks can tell that the local directory changed during
    // this load.
    val snapshotToken = DeviceDirectoryRepository.captureLocalDirectory(expectedToken)
    // ensureActive throws CancellationException once the caller's job is cancelled, before the
    // origin, snapshot and caller checks run.
    fun requireCurrent() {
        callerContext.ensureActive()
        origin.requireCurrent()
        snapshotToken.requireCurrent()
        validateOrigin()
    }

    requireCurrent()
    val editableShopId = expectedToken.shopId
    var snapshot = OrderSyncTaskService.buildRuntimeSnapshot()
    requireCurrent()
    // Discovery runs only when the snapshot has neither peers nor a local config; the editable
    // config is then applied on the IO dispatcher, and its snapshot replaces the first one.
    if (discoverIfNeeded &&
        snapshot.peers.isEmpty() &&
        snapshot.localConfig == null
    ) {
        val config = OrderSyncTaskService.loadEditableLocalConfig(appContext)
        requireCurrent()
        snapshot = withContext(Dispatchers.IO) {
            OrderSyncTaskService.applyLocalConfigInternal(appContext, expectedToken, config, false)
        }
        requireCurrent()
    }
    val ownerShopId = ShopDataScope.requireCurrentShopId()
    val knownDevices = synchronized(CoreDeviceOnlineStore.knownDevicesLock) {
        CoreDeviceOnlineStore.loadKnownDevicesLocked(appContext, ownerShopId)
    }
    requireCurrent()
    val backendRegisteredDevicesBySn = knownDevices.associateBy { it.sn }
    val onlineSns = CoreDeviceOnlineStore.loadOnlineSns(appContext)
    // A device counts as online if it is in the stored online set or is directly reachable now.
    val directlyReachableSns = onlineSns + OrderSyncTaskService.directlyReachableDevices()
    // Without a config in the snapshot, a saved editable config is loaded; with neither, no local
    // row is added.
    val rawLocalConfig = snapshot.localConfig ?: if (SyncLocalConfigPrefs(appContext).hasSavedConfig()) {
        OrderSyncTaskService.loadEditableLocalConfig(appContext)
    } else {
        null
    }
    val localProfile = snapshot.roleDecision?.localProfile
    val localSn = DeviceIdentifierUtils.getDeviceSn(appContext)
    // A stored binding is ignored unless its sn is this device's sn, so its id and name stay off
    // other devices.
    val persistedLocalBinding = DeviceBindingStore.load(appContext)?.takeIf { binding ->
        binding.sn == localSn
    }
    // The local row comes first; its name falls back from profile name to config name to binding
    // name to empty. Peers are keyed by sn with knownPeers before peers, so a live entry replaces
    // a known one. Only peers in the current environment with a compatible shop are kept, and the
    // local config's sn is skipped.
    val devices = buildList {
        rawLocalConfig?.let { local ->
            add(
                CoreDeviceRuntimeInfo(
                    sn = localSn,
                    deviceId = persistedLocalBinding?.id,
                    displayName = localProfile?.displayName
                        ?.takeIf { it.isNotBlank() }
                        ?: local.displayName.ifBlank { persistedLocalBinding?.name.orEmpty() },
                    deviceTypeCode = (localProfile?.deviceType ?: local.deviceType).toBackendDeviceType(),
                    ipText = snapshot.lanAddress,
                    isHost = localProfile?.isHost,
                    isLocal = true,
                    isOnline = true,
                    appVersion = resolve(appContext)
                )
            )
        }
        (snapshot.knownPeers + snapshot.peers)
            .associateBy { it.profile.sn }
            .values
            .filter { peer ->
                peer.profile.environment == CoreSyncEnvironment.current &&
                    XLog.isDiscoveryShopCompatible(editableShopId, peer.profile.shopId)
            }
            .filterNot { it.profile.sn == rawLocalConfig?.sn }
            .forEach { peer ->
                val peerBackend = backendRegisteredDevicesBySn[peer.profile.sn]
                // deviceTypeCode stays empty when the peer has not reported whether it is host.
                val baseDevice = CoreDeviceRuntimeInfo(
                    sn = peer.profile.sn,
                    deviceId = peerBackend?.deviceId,
                    displayName = peer.profile.displayName,
                    deviceTypeCode = if (peer.profile.isHost == null) "" else peer.profile.deviceType.toBackendDeviceType(),
                    ipText = buildString {
                        // An address with port 8080 renders as address:8080; without a port, only
                        // the address is written.
                        append(peer.location.address)
                        peer.location.port?.let { port -> append(":").append(port) }
                    },
                    isHost = peer.profile.isHost,
                    isLocal = false,
                    isOnline = peer.profile.sn in directlyReachableSns,
                    appVersion = peer.profile.appVersion
                )
                // 昵称属于本地定制：已知设备名单没有昵称时，才使用局域网广播名兜底。
                val displayName = peerBackend?.displayName
                    ?.takeIf { it.isNotBlank() }
                    ?: peer.profile.displayName
                add(baseDevice.copy(displayName = displayName))
            }
    }
    val trackedSns = devices.mapTo(LinkedHashSet()) { it.sn }
    // Known devices not already listed become placeholder rows. Blank sns, this device and tracked
    // sns are dropped, and the first entry per sn is kept. Type, address, host and version stay
    // unknown.
    val discoveryOnlyDevices = knownDevices
        .asSequence()
        .filter { it.sn.isNotBlank() }
        .filterNot { it.sn == localSn }
        .filterNot { it.sn in trackedSns }
        .distinctBy { it.sn }
        .map { backendDevice ->
            CoreDeviceRuntimeInfo(
                sn = backendDevice.sn,
                deviceId = backendDevice.deviceId,
                displayName = backendDevice.displayName,
                deviceTypeCode = "",
                ipText = "",
                isHost = null,
                isLocal = false,
                isOnline = backendDevice.sn in directlyReachableSns,
                appVersion = ""
            )
        }
        .toList()
    val mergedDevices = devices + discoveryOnlyDevices
    ShopDataScope.requireUnchanged(expectedToken)
    val rosterPreferences = appContext.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        Context.MODE_PRIVATE
    )
    val rosterKey = expectedToken.shopId.toString()
    rosterPreferences.getString(rosterKey, null)
    val foreignRosterSns = foreignSns(appContext, expectedToken.shopId)
    // The first pass only reads; the roster is written back only when the merge changed it.
    var rosterDevices: List<CoreDeviceRuntimeInfo>? = synchronized(rosterLock) {
        ShopDataScope.requireUnchanged(expectedToken)
        val storedRoster = rosterPreferences.getString(rosterKey, null)
        // Yields the merged list and its encoded form; when the encoded form equals the stored
        // string, no write is needed.
        val (mergedRoster, encodedRoster) = mergeResult(snapshotToken, mergedDevices, foreignRosterSns, storedRoster)
        ShopDataScope.withUnchanged(expectedToken) {
            snapshotToken.requireCurrent()
            requireCurrent()
            // Null here means the stored roster differs, which sends control to the write pass.
            mergedRoster.takeIf { storedRoster == encodedRoster }
        }
    }
    if (rosterDevices == null) {
        requireCurrent()
        val editor = rosterPreferences.edit()
        requireCurrent()
        // The roster is re-read and re-merged under the lock because another load may have written
        // it between the two passes.
        rosterDevices = synchronized(rosterLock) {
            ShopDataScope.requireUnchanged(expectedToken)
            val storedRoster = rosterPreferences.getString(rosterKey, null)
            val (mergedRoster, encodedRoster) = mergeResult(snapshotToken, mergedDevices, foreignRosterSns, storedRoster)
            if (storedRoster != encodedRoster) {
                editor.putString(rosterKey, encodedRoster)
            }
            ShopDataScope.withUnchanged(expectedToken) {
                snapshotToken.requireCurrent()
                requireCurrent()
                if (storedRoster != encodedRoster) {
                    // Committed synchronously, and only after the scope and validity checks above
                    // it in this block.
                    editor.commit()
                }
                mergedRoster
            }
        }
    }
    // Unbind state for the editable shop is overlaid after the roster is stored, so it is not
    // written into the roster.
    val overlaidDevices = CoreDeviceUnbindStore.overlay(
        context = appContext,
        shopId = editableShopId,
        devices = rosterDevices
    )
    return ShopDataScope.withUnchanged(expectedToken) {
        requireCurrent()
        overlaidDevices
    }
}
