/*
 * Lays out the ad home's Compose screens. Ad items are turned into banner entries and handed to an
 * Android banner view. That view is shown alone with two corner tap targets and the sync dialog
 * above it, or placed beside or above a pickup or dining-queue board. Each board variant wraps the
 * board in a local `board(Modifier)` lambda, so one `when` on `PickupLayout` decides only where
 * the board and the banner go. The USB sync dialog body turns each `CoreText` into a string
 * through `resolveText`.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.bean.AdScreenUiState
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.media.CoreDefaultAdPlaylist
import com.selvero.xyxpos.core.media.CoreSelfBanner
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.pickup.PickupBoard
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * The ad playlist as a full-size banner. Without items the default ad images are shown.
 */
@Composable
fun AdBannerContent(items: List<AdDisplayItemUiState>, modifier: Modifier = Modifier, fitCenter: Boolean = false) {
    // The list is rebuilt only when `items` or `fitCenter` change; other recompositions get the
    // remembered list back, so `update` hands the banner the same list instance.
    val bannerItems = remember(items, fitCenter) {
        if (items.isEmpty()) {
            // Each default image becomes a 5-second, non-video item with an empty URL and no
            // preview. Its key comes from its position, so three images give the keys default:0,
            // default:1 and default:2.
            CoreDefaultAdPlaylist.imageResIds.mapIndexed { index, resId ->
                CoreSelfBanner.BannerItem("default:$index", "", null, false, 5, resId = resId, fitCenter = fitCenter)
            }
        } else {
            // A missing uri becomes an empty URL, and `previewUrl` stays null for every playlist
            // item.
            items.map { item ->
                CoreSelfBanner.BannerItem(
                    key = item.id,
                    url = item.uri.orEmpty(),
                    previewUrl = null,
                    isVideo = item.isVideo,
                    durationSeconds = item.durationSeconds,
                    fitCenter = fitCenter,
                )
            }
        }
    }
    // `factory` creates the banner view, `update` pushes the current list into it after creation
    // and on recomposition, and `onRelease` lets the banner free its resources when the view
    // leaves the composition.
    AndroidView(
        factory = { context -> CoreSelfBanner(context) },
        modifier = modifier.fillMaxSize().background(Color.Black),
        update = { banner -> banner.setData(bannerItems) },
        onRelease = { banner -> banner.release() },
    )
}

/**
 * The ad home without a board: the banner, two invisible corner tap targets (top start: USB
 * import; top end: app settings, long press: system settings) and the sync dialog.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AdBannerScreenContent(
    uiState: AdScreenUiState,
    onStorageClick: () -> Unit,
    onAppSettingClick: () -> Unit,
    onSystemSettingLongClick: () -> Unit,
    syncUiState: AdFileSyncUiState?,
    onDismissSync: () -> Unit,
) {
    // The black background shows wherever the banner draws nothing.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The banner is the first child, so the two corner boxes added after it sit above it and
        // receive taps.
        AdBannerContent(uiState.items)
        // Padding comes before `clickable`, so the 12-unit margin around the box is not part of
        // the tap area; only the inner square sized by `sdpAtLeast` reacts.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .padding(sdp(12))
                .clickable(onClick = onStorageClick)
                .size(sdpAtLeast(44.0f, 44))
        )
        // `combinedClickable` tells a tap from a long press on this one box, so both settings
        // actions share the same corner.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(sdp(12))
                .combinedClickable(onLongClick = onSystemSettingLongClick, onClick = onAppSettingClick)
                .size(sdpAtLeast(44.0f, 44))
        )
        // A state whose `visible` is false is handled exactly like a null state, and no dialog is
        // drawn.
        val visibleSyncState = syncUiState?.takeIf { it.visible }
        if (visibleSyncState != null) {
            // The dialog is the last child, so it is drawn above both the banner and the tap
            // targets.
            Toaster.AdFileSyncDialog(visibleSyncState, onDismissSync)
        }
    }
}

/**
 * The ad home with a pickup or dining-queue board beside the ads: the board fills the screen
 * ([PickupLayout.FULL]) or takes the left or right half. The board gets the screen's real
 * [layoutDirection].
 */
@Composable
fun AdPickupBoardContent(
    layout: PickupLayout,
    items: List<AdDisplayItemUiState>,
    layoutDirection: LayoutDirection,
    queueView: DiningQueueBoardView?,
    queueCall: DiningQueueBoardCall?,
    pickupSnapshot: PickupSnapshot,
    pickupConfig: PickupScreenConfig?,
) {
    // The real direction is provided inside the board only. A caller that forces LTR around the
    // Row keeps LEFT and RIGHT at fixed screen sides, while the board's own contents still follow
    // the screen's direction.
    val board: @Composable (Modifier) -> Unit = { modifier ->
        CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
            // When `queueView` is set the dining queue is drawn even if a pickup config is also
            // present. When both are null the board area stays empty.
            when {
                queueView != null -> DiningQueueBoard(queueView, queueCall, modifier)
                pickupConfig != null -> PickupBoard(pickupSnapshot, pickupConfig, modifier)
            }
        }
    }
    // Both children have weight 1f, so the width is split equally; for example, 1920 px gives 960
    // px to the board and 960 px to the banner.
    when (layout) {
        // In FULL the banner is not drawn at all.
        PickupLayout.FULL -> board(Modifier.fillMaxSize())
        PickupLayout.LEFT -> Row(Modifier.fillMaxSize()) {
            board(Modifier.weight(1f).fillMaxHeight())
            AdBannerContent(items, Modifier.weight(1f).fillMaxHeight())
        }
        PickupLayout.RIGHT -> Row(Modifier.fillMaxSize()) {
            AdBannerContent(items, Modifier.weight(1f).fillMaxHeight())
            board(Modifier.weight(1f).fillMaxHeight())
        }
    }
}

/**
 * The dining-queue board in a portrait window: the board alone ([PickupLayout.FULL]) or stacked
 * with the ads, the board on top for [PickupLayout.LEFT] and below for [PickupLayout.RIGHT].
 */
@Composable
fun AdPortraitQueueContent(
    layout: PickupLayout,
    items: List<AdDisplayItemUiState>,
    queueView: DiningQueueBoardView?,
    queueCall: DiningQueueBoardCall?,
) {
    // Only the dining queue is drawn here; with a null `queueView` the board's half stays empty.
    val board: @Composable (Modifier) -> Unit = { modifier ->
        if (queueView != null) DiningQueueBoard(queueView, queueCall, modifier)
    }
    // The Column splits the height equally between board and banner.
    when (layout) {
        PickupLayout.FULL -> board(Modifier.fillMaxSize())
        PickupLayout.LEFT -> Column(Modifier.fillMaxSize()) {
            board(Modifier.weight(1f).fillMaxWidth())
            AdBannerContent(items, Modifier.weight(1f).fillMaxWidth())
        }
        PickupLayout.RIGHT -> Column(Modifier.fillMaxSize()) {
            AdBannerContent(items, Modifier.weight(1f).fillMaxWidth())
            board(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/** The USB import dialog: its title, the message, the progress text and bar. */
@Composable
fun AdFileSyncDialogContent(state: AdFileSyncUiState, onDismiss: () -> Unit) {
    // The dialog wraps its content height rather than filling the screen, with 28-unit side
    // padding and 12 units between the rows.
    CoreDialogScaffold(
        title = resolveText(state.title),
        onDismiss = onDismiss,
        fillMaxHeight = false,
        horizontalPaddingDp = 28.0f,
        spacingDp = 12.0f,
    ) {
        Text(text = resolveText(state.message), fontSize = ssp(22))
        val progressText = resolveText(state.progressText)
        // A blank progress text leaves out the second line entirely.
        if (progressText.isNotBlank()) {
            Text(text = progressText, fontSize = ssp(18), color = Color(0xFF666666))
        }
        // A null `progressPercent` leaves out the bar; a value is passed straight to the
        // indicator.
        state.progressPercent?.let { percent ->
            LinearProgressIndicator(progress = { percent }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Raw text is returned as it is. A resource id is formatted with its arguments spread into
 * `stringResource`, such as the total and copied counts of a finished sync. The function is
 * composable because `stringResource` needs the composition.
 */
@Composable
private fun resolveText(text: CoreText): String = when (text) {
    is CoreText.Raw -> text.value
    is CoreText.Resource -> stringResource(text.id, *text.arguments.toTypedArray())
}
