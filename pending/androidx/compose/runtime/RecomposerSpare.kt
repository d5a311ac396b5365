/*
 * Folds two push-connection flags into the shared top-bar state and watches one sync peer's device
 * ownership for as long as a session stays current. observeSyncPeer uses a local isCurrent check
 * that it runs once up front and then hands to later steps. That check requires the session scope
 * to be active and the service's syncManager to still be the manager passed in. After observe
 * returns, a peer from another shop goes through ownership replacement, and a true result from
 * observe triggers a device-info broadcast to that peer. Both of these steps run inside
 * ShopDataScope.withUnchanged for the same token.
 */
@file:JvmName("AppRecomposerSpareKt")

package androidx.compose.runtime

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.handover.HandoverReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.device.observe
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenRenewal
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreServerPushConnectionState
import com.selvero.xyxpos.core.network.CoreTokenRefreshCoordinator
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.OrderCommandMemoryConfirmation
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderTaskImportAck
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingCommand
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.CancellationException
import okio._Util

// The push-state update and the sync-peer observation of the first commit's Recomposer.kt, moved here
// word for word: written for another version (a top-bar state with a pushConnected flag,
// CoreDeviceRuntimeBridge, replaceOwnerForeignShopOwnership, broadcastLocalDeviceInfo and an
// OrderSyncTaskService companion, none of which any file holds); nothing calls them.

internal fun CoreServerPushConnectionState.updatePushConnectionState() {
    // The flag is true when either channel reports connected; for example, mqttConnected false and
    // aliPushConnected true gives true.
    val connected = mqttConnected || aliPushConnected
    // Using copy changes only pushConnected, so every other top-bar field keeps the value it had
    // in the current state.
    PosTopBarSharedStateStore.update { it.copy(pushConnected = connected) }
}

private fun OrderSyncTaskService.Companion.observeSyncPeer(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    peer: SyncPeer,
    sessionScope: CoroutineScope
) {
    // Throws IllegalArgumentException before any observation starts if the companion has no
    // applicationContext.
    val context = requireNotNull(applicationContext)
    // Either returns true or throws, so callers use it as a guard and never need to check for
    // false.
    fun isCurrent(): Boolean {
        sessionScope.coroutineContext.ensureActive()
        if (syncManager !== manager) {
            // The comparison is by identity, so a replacement manager counts as stale even if it
            // would compare equal; the message carries the token and the peer's sn.
            throw CancellationException(
                "设备归属观察管理器已替换 token=$token sn=${peer.profile.sn}"
            )
        }
        return true
    }
    // Rejects an already cancelled or replaced session before observe does any work.
    isCurrent()
    val deviceName = observe(
        context = context,
        token = token,
        sn = peer.profile.sn,
        sourceShopId = peer.profile.shopId,
        devices = {
            CoreDeviceRuntimeBridge.loadRuntimeDevices(
                scopedContext = sessionScope.coroutineContext,
                syncManager = manager,
                token = token,
                peer = peer
            )
        }
    )
    // Only a peer whose profile shopId differs from the token's shopId goes through ownership
    // replacement.
    if (peer.profile.shopId != token.shopId) {
        ShopDataScope.withUnchanged(token) {
            // isCurrent is passed as a function reference, so the callee can re-check the session
            // between its own steps.
            replaceOwnerForeignShopOwnership(
                context = context,
                peer = peer,
                token = token,
                isCurrent = ::isCurrent
            )
        }
    }
    // Broadcasts only after observe returned true, and only to this one peer.
    if (deviceName) {
        ShopDataScope.withUnchanged(token) {
            broadcastLocalDeviceInfo(
                recipients = listOf(peer),
                token = token,
                isCurrent = ::isCurrent
            )
        }
    }
}
