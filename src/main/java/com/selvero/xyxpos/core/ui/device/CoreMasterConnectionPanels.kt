/*
 * Shows a full-window overlay while the master connection is blocked, and a list of offline-device
 * notices. CoreMasterConnectionHost collects CoreMasterConnection.state and, while it is blocked
 * on a window that is not the amount display, mounts CoreMasterConnectionWindow on the activity's
 * decorView. Inside, either the screen set elsewhere or CoreMasterConnectionContent is drawn.
 * CoreMasterConnectionContent picks between the mandatory update panel, which follows
 * CoreAppUpdateProgress.state, and the connecting or version-mismatch texts. Both paths render
 * through CoreConnectionProgressPanel, so sizes and colours stay shared.
 * CoreOfflineDeviceNoticeHost works on its own and collects CoreOfflineDeviceNotices.items.
 */
@file:JvmName("CoreMandatoryUpdatePanelKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.ui.device

import android.app.Activity
import android.content.res.Configuration
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.base.ActivityBackground
import com.selvero.xyxpos.core.base.PosActivityBackground
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotice
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.update.CoreAppUpdatePhase
import com.selvero.xyxpos.core.update.CoreAppUpdateProgress
import com.selvero.xyxpos.core.update.CoreAppUpdateProgressSnapshot
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 连接页的共享进度面板。
 *
 * 只对外暴露标题、副文案、可选进度和一个可选动作。
 */
@Composable
internal fun CoreConnectionProgressPanel(
    title: String,
    networkHint: String,
    sourceHint: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    showProgress: Boolean = true,
    action: (@Composable () -> Unit)? = null,
) {
    // Orientation is read once per composition, and every size below picks its portrait or
    // landscape value from isPortrait.
    val configuration = LocalConfiguration.current
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    // The vertical scroll keeps the action button reachable when large landscape text overflows a
    // short window.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = ssp(if (isPortrait) 28 else 64),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = ssp(if (isPortrait) 38 else 80),
        )
        Spacer(modifier = Modifier.height(sdp(if (isPortrait) 32 else 88)))
        // Both bar variants share this modifier, so the indeterminate and determinate bars have
        // the same width, height and rounded ends.
        val barModifier = Modifier
            .fillMaxWidth(if (isPortrait) 0.9f else 0.63f)
            .height(sdp(if (isPortrait) 8 else 20))
            .clip(RoundedCornerShape(sdp(100)))
        // With showProgress false no bar is drawn, but both spacers around it remain, so the gap
        // between title and hint becomes their sum.
        if (showProgress) {
            // A null progress means the amount is unknown, so the indeterminate animated bar is
            // shown.
            if (progress == null) {
                LinearProgressIndicator(
                    modifier = barModifier,
                    color = Color(0xFFFF5C00),
                    trackColor = Color(0xFF4B0000),
                )
            } else {
                // The outer box is the track and the inner box is the fill. The fill width is the
                // clamped fraction, so 1.4 draws a full bar and -0.2 an empty one.
                Box(modifier = barModifier.background(Color(0xFF4B0000))) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .background(Color(0xFFFF5C00), RoundedCornerShape(sdp(100))),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(sdp(if (isPortrait) 32 else 90)))
        Text(
            text = networkHint,
            color = Color(0xCCFFFFFF),
            fontSize = ssp(if (isPortrait) 17 else 30),
            textAlign = TextAlign.Center,
            lineHeight = ssp(if (isPortrait) 26 else 44),
        )
        Spacer(modifier = Modifier.height(sdp(24)))
        Text(
            text = sourceHint,
            color = Color(0xCCFFFFFF),
            fontSize = ssp(if (isPortrait) 17 else 30),
            textAlign = TextAlign.Center,
            lineHeight = ssp(if (isPortrait) 26 else 44),
        )
        // The spacer is added only with an action, so a panel without one ends right after the
        // source hint.
        if (action != null) {
            Spacer(modifier = Modifier.height(sdp(if (isPortrait) 32 else 84)))
            action()
        }
    }
}

/**
 * 强制更新进度页，复用连接页的进度面板。
 */
@Composable
fun CoreMandatoryUpdatePanel(
    connection: CoreMasterConnectionState,
    onSetNew: (() -> Unit)?,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. The value
    // is cast to the snapshot type before it is passed on.
    val progressState by CoreAppUpdateProgress.state.collectAsStateWithLifecycle()
    CoreMandatoryUpdatePanelContent(
        connection = connection,
        state = progressState as CoreAppUpdateProgressSnapshot,
        onStart = {},
        onSetNew = onSetNew,
    )
}

@Composable
internal fun CoreMandatoryUpdatePanelContent(
    connection: CoreMasterConnectionState,
    state: CoreAppUpdateProgressSnapshot,
    onStart: () -> Unit,
    onSetNew: (() -> Unit)?,
) {
    // The when is used as an expression over the enum, so it must be exhaustive. Any new phase
    // needs a title string here or the code does not compile.
    val phase = state.phase
    val total = state.total
    val titleRes = when (phase) {
        CoreAppUpdatePhase.REQUIRED -> R.string.core_update_required
        CoreAppUpdatePhase.COUNTDOWN -> R.string.core_update_countdown
        CoreAppUpdatePhase.CHECKING -> R.string.core_update_checking
        CoreAppUpdatePhase.DOWNLOADING -> R.string.core_update_downloading
        CoreAppUpdatePhase.VERIFYING -> R.string.core_update_verifying
        CoreAppUpdatePhase.FINISHING_BUSINESS -> R.string.core_update_finishing_business
        CoreAppUpdatePhase.WAITING_PERMISSION -> R.string.core_update_waiting_permission
        CoreAppUpdatePhase.INSTALLING -> R.string.core_update_installing
        CoreAppUpdatePhase.FAILED -> R.string.core_update_failed
    }
    // Percent of bytes downloaded. For example, 512 of 2048 gives 25. The clamp keeps downloaded
    // values above total or below zero within 0..100, and a total of zero or less gives 0 instead
    // of dividing by zero.
    val percent = if (total > 0L) {
        ((state.downloaded.toDouble() / total.toDouble()) * 100).toInt().coerceIn(0, 100)
    } else {
        0
    }
    // Only the COUNTDOWN and DOWNLOADING strings take a format argument: the remaining seconds and
    // the percent.
    val titleText = when (phase) {
        CoreAppUpdatePhase.COUNTDOWN -> stringResource(titleRes, state.remainingSeconds)
        CoreAppUpdatePhase.DOWNLOADING -> stringResource(titleRes, percent)
        else -> stringResource(titleRes)
    }
    // The big title is always the version-mismatch text, and the phase-specific text goes into the
    // networkHint slot beneath the bar.
    val progressTitle = stringResource(R.string.core_master_version_mismatch)
    // A null master version is formatted as an empty string. Here, unlike
    // CoreMasterConnectionContent, blank versions are not replaced with "--".
    val progressSource = stringResource(
        R.string.core_master_versions_format,
        connection.localVersion,
        connection.masterVersion.orEmpty(),
    )
    // Only DOWNLOADING with a known total gets a determinate fraction. CHECKING, VERIFYING and
    // FINISHING_BUSINESS, and DOWNLOADING with no total, get the indeterminate bar.
    val progress = if (phase == CoreAppUpdatePhase.DOWNLOADING && total > 0L) {
        percent / 100f
    } else {
        null
    }
    CoreConnectionProgressPanel(
        title = progressTitle,
        networkHint = titleText,
        sourceHint = progressSource,
        progress = progress,
        showProgress = phase in setOf(
            CoreAppUpdatePhase.CHECKING,
            CoreAppUpdatePhase.DOWNLOADING,
            CoreAppUpdatePhase.VERIFYING,
            CoreAppUpdatePhase.FINISHING_BUSINESS,
        ),
        action = {
            when {
                // REQUIRED and FAILED show the versions button wired to onStart. Other phases show
                // the set-new button only when onSetNew is given. The action lambda itself is
                // never null, so its spacer is always laid out.
                state.phase == CoreAppUpdatePhase.REQUIRED || state.phase == CoreAppUpdatePhase.FAILED ->
                    CoreMasterRecoveryButton(onSetNew = onStart, labelRes = R.string.core_device_versions_action)
                onSetNew != null ->
                    CoreMasterRecoveryButton(onSetNew = onSetNew, labelRes = R.string.core_master_set_new)
            }
        },
    )
}

@Composable
private fun CoreMasterConnectionContent(
    showResetAction: Boolean,
    onSetNew: () -> Unit,
) {
    // This collects the connection state on its own, separately from the host's collection.
    val masterConnectionState by CoreMasterConnection.state.collectAsStateWithLifecycle()
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF19191C)).padding(sdp(32)),
        contentAlignment = Alignment.Center,
    ) {
        // A required app update takes precedence, so the version-blocked texts below are reached
        // only when no update is required.
        if (masterConnectionState.requiresAppUpdate) {
            CoreMandatoryUpdatePanel(
                connection = masterConnectionState,
                onSetNew = if (showResetAction) onSetNew else null,
            )
        } else {
            val connectionTitle = stringResource(
                if (masterConnectionState.versionBlocked) {
                    R.string.core_master_version_mismatch
                } else {
                    R.string.core_master_connecting
                },
            )
            val connectionHint = stringResource(
                if (masterConnectionState.versionBlocked) {
                    R.string.core_master_version_update_hint
                } else {
                    R.string.core_master_network_hint
                },
            )
            // In the version-blocked case, blank local or master versions are shown as "--".
            val connectionSource = if (masterConnectionState.versionBlocked) {
                stringResource(
                    R.string.core_master_versions_format,
                    masterConnectionState.localVersion.ifBlank { "--" },
                    masterConnectionState.masterVersion.orEmpty().ifBlank { "--" },
                )
            } else {
                stringResource(R.string.core_master_source_hint)
            }
            // While connecting, no progress is passed, so the bar is indeterminate. When the
            // version is blocked, no bar is drawn.
            CoreConnectionProgressPanel(
                title = connectionTitle,
                networkHint = connectionHint,
                sourceHint = connectionSource,
                showProgress = !masterConnectionState.versionBlocked,
                action = if (showResetAction) {
                    {
                        CoreMasterRecoveryButton(
                            onSetNew = onSetNew,
                            labelRes = if (masterConnectionState.versionBlocked) {
                                R.string.core_device_versions_action
                            } else {
                                R.string.core_master_set_new
                            },
                        )
                    }
                } else {
                    null
                },
            )
        }
    }
}

/**
 * master 连接被阻断时在窗口上方显示连接状态；金额展示窗口不显示。
 */
@Composable
fun CoreMasterConnectionHost(activity: Activity, isAmountDisplay: Boolean) {
    // When state stops being blocked, the window below leaves composition, and its
    // DisposableEffect removes the overlay view.
    val state by CoreMasterConnection.state.collectAsStateWithLifecycle()
    if (!state.blocked || isAmountDisplay) return
    CoreMasterConnectionWindow(activity) {
        // A globally set screen replaces the default connection content.
        val customScreen = screen
        if (customScreen != null) {
            // The custom screen receives whether this is a POS and a callback that finishes the
            // whole task.
            customScreen(state.isPos, activity::finishAffinity)
        } else {
            // In the default content, the recovery button only finishes the current activity.
            CoreMasterConnectionContent(
                showResetAction = true,
                onSetNew = activity::finish,
            )
        }
    }
}

/**
 * 把内容以覆盖层的形式挂到 Activity 的 decorView 上，离开组合时移除。
 */
@Composable
fun CoreMasterConnectionWindow(
    activity: Activity,
    content: @Composable () -> Unit,
) {
    // The overlay becomes a child of this composition, so composition locals and recomposition
    // reach the separately attached ComposeView.
    val compositionContext = rememberCompositionContext()
    // setContent runs once inside the effect. Reading through this state lets the overlay always
    // draw the latest content lambda without rebuilding the view.
    val currentContent by rememberUpdatedState(content)
    // The effect is keyed on the activity and composition context. A change in either removes the
    // old overlay and adds a new one.
    DisposableEffect(activity, compositionContext) {
        val root = activity.window.decorView as ViewGroup
        val overlay = ComposeView(activity).apply {
            setParentCompositionContext(compositionContext)
            setContent { currentContent() }
        }
        // The overlay is added last and fills the decorView, so it is drawn above everything the
        // activity already shows.
        root.addView(
            overlay,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        onDispose {
            root.removeView(overlay)
        }
    }
}

@Composable
fun CoreMasterRecoveryButton(
    onSetNew: () -> Unit,
    @StringRes labelRes: Int,
) {
    val configuration = LocalConfiguration.current
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    // The minimum height is floored after scaling. For example, with scale 0.5 in landscape, 80
    // becomes 40 and is raised to 48.
    OutlinedButton(
        onClick = onSetNew,
        modifier = Modifier
            .widthIn(max = sdp(if (isPortrait) 380 else 900))
            .heightIn(min = sdpAtLeast(48.dp, if (isPortrait) 48 else 80)),
        shape = RoundedCornerShape(sdp(100)),
        border = BorderStroke(sdp(2), Color(0xFFFF5C00)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF5C00)),
        contentPadding = PaddingValues(horizontal = sdp(38), vertical = sdp(14)),
    ) {
        Text(
            text = stringResource(labelRes),
            fontSize = ssp(if (isPortrait) 20 else 32),
        )
    }
}

@Composable
fun CoreOfflineDeviceNoticeHost(activity: Activity) {
    // Notices come as a map, and only its values are shown, in the map's iteration order.
    val notices by CoreOfflineDeviceNotices.items.collectAsStateWithLifecycle()
    // With no notices, nothing is composed, so no full-size box sits over the window.
    if (notices.isEmpty()) return
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The list takes 34% of the width and at most a scaled 320 high, and scrolls beyond that.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth(0.34f)
                .heightIn(max = sdp(320)),
            verticalArrangement = Arrangement.spacedBy(sdp(8)),
        ) {
            // Keying items by eventId keeps each card's identity when notices are added or
            // removed.
            items(notices.values.toList(), key = { (it as CoreOfflineDeviceNotice).eventId }) { notice ->
                CoreOfflineDeviceNoticeCard(notice as CoreOfflineDeviceNotice, onView = activity::finish)
            }
        }
    }
}

@Composable
fun CoreOfflineDeviceNoticeCard(notice: CoreOfflineDeviceNotice, onView: () -> Unit) {
    val accent = Color(0xFFFF5C00)
    // "POS" is shown as is and "SUB_DEVICE" as "KDS". Any other device type falls back to the
    // generic offline title string.
    val title = when (notice.deviceType) {
        "POS" -> "POS"
        "SUB_DEVICE" -> "KDS"
        else -> stringResource(R.string.core_master_offline_title)
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(sdp(12)),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F8F8)),
    ) {
        // The whole card is clickable and runs onView, which the host wires to finishing the
        // activity.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onView)
                .padding(horizontal = sdp(12), vertical = sdp(10)),
            verticalArrangement = Arrangement.spacedBy(sdp(4)),
        ) {
            // The title is limited to one line with an ellipsis, so long device names never grow
            // the card.
            Text(
                text = title,
                color = accent,
                fontSize = ssp(14),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
