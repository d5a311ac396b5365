package com.selvero.xyxpos.ad.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.bean.AdScreenUiState
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

/** The ad home: the dining-queue or pickup board when one is in use, else the banner playlist. */
@Composable
fun AdMainScreen(
    uiState: AdScreenUiState,
    syncUiState: AdFileSyncUiState?,
    onStorageClick: () -> Unit,
    onAppSettingClick: () -> Unit,
    onSystemSettingLongClick: () -> Unit,
    onDismissSync: () -> Unit,
    pickupSnapshot: PickupSnapshot,
    pickupConfig: PickupScreenConfig?,
    diningQueueView: DiningQueueBoardView?,
    diningQueueCall: DiningQueueBoardCall?,
) {
    val queueConfig = diningQueueView?.config
    // An enabled board wins over voice-only configuration; the dining queue wins over pickup.
    val purpose = when {
        queueConfig != null && queueConfig.enabled -> CdsScreenPurpose.DINING_QUEUE
        pickupConfig != null && pickupConfig.enabled -> CdsScreenPurpose.PICKUP
        queueConfig != null && queueConfig.voice -> CdsScreenPurpose.DINING_QUEUE
        pickupConfig != null && pickupConfig.voice -> CdsScreenPurpose.PICKUP
        else -> null
    }
    val activeQueueView = diningQueueView?.takeIf {
        purpose == CdsScreenPurpose.DINING_QUEUE && it.config.enabled
    }
    val activePickupConfig = pickupConfig?.takeIf {
        // The pickup board is shown only while its snapshot is connected.
        purpose == CdsScreenPurpose.PICKUP && it.enabled && pickupSnapshot.connected
    }
    // With no active board layout the banner screen is shown. A voice-only purpose therefore still
    // shows the banner.
    val layout = activeQueueView?.config?.layout ?: activePickupConfig?.layout
    if (layout != null) {
        val layoutDirection = LocalLayoutDirection.current
        val items = if (activeQueueView == null) {
            uiState.items
        } else {
            // Videos are left out while the dining queue board is shown. The filtered list is
            // recomputed only when the items change.
            remember(uiState.items) { uiState.items.filter { !it.isVideo } }
        }
        // Only the dining queue has a portrait layout.
        val portraitWindow = if (activeQueueView != null) isPortraitWindow() else false
        if (portraitWindow) {
            CorePortraitContentScope(720.0f) {
                AdPortraitQueueContent(layout, items, activeQueueView, diningQueueCall)
            }
        } else {
            // The board is laid out LTR, and the caller's real direction is passed in separately.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                AdPickupBoardContent(
                    layout,
                    items,
                    layoutDirection,
                    activeQueueView,
                    diningQueueCall,
                    pickupSnapshot,
                    activePickupConfig,
                )
            }
        }
        // Invisible tap targets sit in the top corners. The left one opens storage. The right one
        // opens app settings on a tap and system settings on a long press.
        Box(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(sdp(12))
                    .clickable(onClick = onStorageClick)
                    .size(sdpAtLeast(44.0f, 44)),
            )
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(sdp(12))
                    .composed {
                        Modifier.combinedClickable(
                            onLongClick = onSystemSettingLongClick,
                            onClick = onAppSettingClick,
                        )
                    }
                    .size(sdpAtLeast(44.0f, 44)),
            )
        }
        val visibleSyncState = syncUiState?.takeIf { it.visible }
        if (visibleSyncState != null) {
            Toaster.AdFileSyncDialog(visibleSyncState, onDismissSync)
        }
        // Returning here keeps the banner screen from also being drawn.
        return
    }
    CorePortraitContentScope(640.0f) {
        AdBannerScreenContent(
            uiState,
            onStorageClick,
            onAppSettingClick,
            onSystemSettingLongClick,
            syncUiState,
            onDismissSync,
        )
    }
}
