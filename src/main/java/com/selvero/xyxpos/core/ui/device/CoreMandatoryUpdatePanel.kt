/*
 * Compose screens for picking a device purpose and switching the device type, plus a notice card
 * that can be swiped away. CoreDeviceTypeSwitchDialog owns the selected option and a submitting
 * flag. It renders CoreDeviceTypeSwitchDialogContent, which fills CoreDevicePurposeSelectionDialog
 * with one CoreDevicePurposeOptionCard per option. Confirming goes to the master-device callback,
 * to the authorization screen, or straight to a coroutine that runs switchDeviceType and reports
 * success or failure. The selection dialog is hidden while authorization is pending or a submit is
 * in flight. CoreDevicePurposeProgressContent is a separate full-screen spinner, and the offline
 * notice card keys its swipe state by event id.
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
import com.selvero.xyxpos.core.ui.authorization.CoreDeviceManagementAuthorization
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
 * @param widthFraction 缩放比例，限制在 0.65 到 1 之间，用于圆角、阴影和最小高度。
 * @param compact 控制选项最小高度和圆角。
 * @param selected 选中态，决定阴影、背景和边框颜色。
 */
@Composable
fun CoreDevicePurposeOptionCard(
    option: CoreDevicePurposeOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    widthFraction: Float,
    compact: Boolean,
) {
    // Clamps the caller's fraction so the cards never shrink below 65%: a fraction of 0.5 becomes
    // 0.65, so the non-compact corner is round(18 × 0.65) = 12 sdp.
    val scale = widthFraction.coerceIn(0.65f, 1f)
    // Compact cards use fixed sdpAtLeast sizes; non-compact cards scale from 18 sdp, so at 0.7 the
    // radius is round(12.6) = 13 sdp.
    val cornerRadius = if (compact) {
        sdpAtLeast(12.dp, 16)
    } else {
        sdp((18f * scale).roundToInt())
    }
    val shape = RoundedCornerShape(cornerRadius)
    // Only the selected card gets an elevation of round(10 × scale) sdp with the same translucent
    // orange ambient and spot colour, and it is clipped to the card shape.
    val shadowModifier = if (selected) {
        Modifier.shadow(
            elevation = sdp((10f * scale).roundToInt()),
            shape = shape,
            ambientColor = Color(0x1CFF5C00),
            spotColor = Color(0x1CFF5C00),
        )
    } else {
        Modifier
    }
    // Non-compact minimum height scales from 176 sdp; at scale 0.7 that is round(123.2) = 123 sdp.
    val minHeight = if (compact) {
        sdpAtLeast(80.dp, 92)
    } else {
        sdp((176f * scale).roundToInt())
    }
    // The clickable sits after heightIn, so the whole card, including padding up to the minimum
    // height, reacts to taps.
    Surface(
        modifier = modifier
            .then(shadowModifier)
            .heightIn(min = minHeight)
            .clickable(onClick = onClick),
        shape = shape,
        color = Color(if (selected) 0xFFFFFAF7 else 0xFFF9FAFB),
        border = BorderStroke(sdp(2), if (selected) Color(0xFFFF5C00) else Color.Transparent),
    ) {
        // Padding follows the same compact-or-scaled rule: at scale 0.7 the non-compact padding is
        // round(16.8) = 17 sdp.
        Column(
            modifier = Modifier.padding(if (compact) sdpAtLeast(12.dp, 16) else sdp((24f * scale).roundToInt())),
            verticalArrangement = Arrangement.Center,
        ) {
            // The title font scales from 28 ssp when not compact (round(19.6) = 20 at 0.7) and
            // turns orange when selected.
            Text(
                text = stringResource(option.titleResId),
                color = if (selected) Color(0xFFFF5C00) else Color(0xFF19191C),
                fontSize = if (compact) ssp(20) else ssp((28f * scale).roundToInt()),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Full-screen overlay with a spinner and the device-type-switching text, centred over the activity
 * background.
 */
@Composable
internal fun CoreDevicePurposeProgressContent() {
    Box(
        modifier = Modifier.fillMaxSize().consumeDialogContentClicks(),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first inside the Box, so the spinner column is laid out on top of it.
        ActivityBackground(PosActivityBackground.spec)
        Column(
            modifier = Modifier.padding(sdpAtLeast(24.dp, 32)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sdpAtLeast(16.dp, 20)),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(sdpAtLeast(40.dp, 48)),
                color = Color(0xFFFF6600),
            )
            Text(
                text = stringResource(R.string.core_device_type_switching),
                color = Color.White,
                fontSize = ssp(24),
            )
        }
    }
}

/**
 * 设备用途的统一选择弹窗，只提供用途选择和确认动作。
 *
 * @param title 弹窗标题。
 * @param option 当前选中的用途项，可为空表示尚未选择。
 * @param confirmText 主按钮文案。
 * @param confirmEnabled 是否允许确认。
 * @param submitting 是否正在提交，提交中禁用选择和确认。
 * @param onSelect 用户选中某个用途时回调。
 * @param onConfirm 用户确认提交时回调。
 * @param options 可选用途列表。
 * @param widthFraction 弹窗缩放比例，限制在 0.65 到 1 之间。
 * @param onClose 关闭回调；传 null 时点击遮罩不关闭。
 */
@Composable
fun CoreDevicePurposeSelectionDialog(
    title: String,
    option: CoreDevicePurposeOption?,
    confirmText: String,
    confirmEnabled: Boolean,
    submitting: Boolean,
    onSelect: (CoreDevicePurposeOption) -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    options: List<CoreDevicePurposeOption>,
    widthFraction: Float,
    onClose: (() -> Unit)? = null,
) {
    // Applies the same 0.65 to 1 clamp as the cards. The clamped value sets the dialog width and
    // is passed down to each card.
    val scale = widthFraction.coerceIn(0.65f, 1f)
    // The backdrop only becomes clickable when onClose is given, and it shows no ripple because
    // the indication is null.
    val closeModifier = if (onClose != null) {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClose,
        )
    } else {
        Modifier
    }
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().then(closeModifier),
        contentAlignment = Alignment.Center,
    ) {
        // Compact mode is chosen from the available space. A taller-than-wide area, such as 800 by
        // 1280, gives compact cards.
        val compact = maxWidth < maxHeight
        Surface(
            modifier = Modifier.fillMaxWidth(scale),
            shape = RoundedCornerShape(sdp(16)),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(sdpAtLeast(16.dp, 24)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(sdpAtLeast(12.dp, 16)),
            ) {
                Text(
                    text = title,
                    color = Color(0xFF19191C),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                // An option is marked selected when it equals the current option under ==. A null
                // option marks none.
                options.forEach { item ->
                    CoreDevicePurposeOptionCard(
                        option = item,
                        selected = item == option,
                        onClick = {
                            if (!submitting) {
                                onSelect(item)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        widthFraction = scale,
                        compact = compact,
                    )
                }
                // Confirm is enabled only when the caller allows it and nothing is being
                // submitted.
                Button(
                    onClick = onConfirm,
                    enabled = confirmEnabled && !submitting,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5C00)),
                ) {
                    Text(
                        text = confirmText,
                        fontSize = ssp(20),
                    )
                }
            }
        }
    }
}

/**
 * 设备类型切换弹窗；确认后按需先进入授权页，授权通过再提交切换。
 */
@Composable
fun CoreDeviceTypeSwitchDialog(
    deviceSn: String,
    passwordEnabled: Boolean,
    currentDeviceTypeCode: String,
    isMasterDevice: Boolean,
    title: String,
    switchDeviceType: suspend (CoreDevicePurposeOption) -> Unit,
    onDismiss: () -> Unit,
    onSwitched: (CoreDevicePurposeOption) -> Unit,
    onMasterSwitchRequired: () -> Unit,
    onSwitchFailed: (Throwable) -> Unit,
    onSubmittingChanged: (Boolean) -> Unit,
    requireAuthorization: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // Preselects the option whose backendCode matches the current type. If none matches, nothing
    // is selected and confirm stays disabled.
    val initialOption = remember(currentDeviceTypeCode) {
        coreDeviceTypeSwitchOptions.firstOrNull { it.backendCode == currentDeviceTypeCode }
    }
    // The selection and submitting state are recreated whenever the device or its current type
    // changes.
    var dialogState by remember(currentDeviceTypeCode, deviceSn) {
        mutableStateOf(CoreDeviceTypeSwitchDialogUiState(initialOption, false))
    }
    // Holds the option waiting for authorization. A non-null value replaces the dialog with the
    // authorization screen.
    var authOption by remember(deviceSn, currentDeviceTypeCode) {
        mutableStateOf<CoreDevicePurposeOption?>(null)
    }
    // Marks the state as submitting before launching, which hides the dialog. The coroutine
    // belongs to this composition's scope, so leaving the composition cancels it.
    val submit: (CoreDevicePurposeOption) -> Unit = { option ->
        dialogState = CoreDeviceTypeSwitchDialogUiState(option, true)
        onSubmittingChanged(true)
        scope.launch {
            try {
                // onSwitched runs only if switchDeviceType returns normally. Any Exception it
                // throws goes to onSwitchFailed instead.
                switchDeviceType(option)
                onSwitched(option)
            } catch (e: Exception) {
                onSwitchFailed(e)
            } finally {
                // Reads the selection at completion time and clears only the submitting flag. On
                // failure the dialog reappears with the same choice.
                dialogState = CoreDeviceTypeSwitchDialogUiState(dialogState.selectedOption, false)
                onSubmittingChanged(false)
            }
        }
    }
    // Does nothing while submitting, when nothing is selected, or when the selection is already
    // the current type.
    val confirm: () -> Unit = {
        val option = dialogState.selectedOption
        if (!dialogState.submitting && option != null && option.backendCode != currentDeviceTypeCode) {
            // Order matters: a master device is always sent to onMasterSwitchRequired and never
            // reaches authorization or submit. Authorization comes next, and a direct submit
            // happens only when neither applies.
            when {
                isMasterDevice -> onMasterSwitchRequired()
                requireAuthorization -> authOption = option
                else -> submit(option)
            }
        }
    }

    // The dialog is shown only when no authorization is pending and nothing is submitting.
    if (authOption == null && !dialogState.submitting) {
        // Closing is ignored while a submit is running.
        val dismiss = {
            if (!dialogState.submitting) {
                onDismiss()
            }
        }
        // Outside taps are not handled by the platform dialog, so the backdrop click in
        // CoreDevicePurposeSelectionDialog does the closing. usePlatformDefaultWidth is false so
        // that backdrop can fill the screen.
        Dialog(
            onDismissRequest = dismiss,
            properties = DialogProperties(
                dismissOnBackPress = !dialogState.submitting,
                dismissOnClickOutside = false,
                securePolicy = SecureFlagPolicy.Inherit,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = !dialogState.submitting,
            ),
        ) {
            CoreDeviceTypeSwitchDialogContent(
                title = title,
                currentDeviceTypeCode = currentDeviceTypeCode,
                state = dialogState,
                onSelect = { option ->
                    if (!dialogState.submitting) {
                        // Choosing an option always leaves submitting false and replaces any
                        // earlier choice.
                        dialogState = CoreDeviceTypeSwitchDialogUiState(option, false)
                    }
                },
                onClose = onDismiss,
                onConfirm = confirm,
            )
        }
    }
    // The option is copied into a local value so the success callback submits exactly the option
    // that was authorized, even after authOption is cleared.
    val pendingOption = authOption
    if (pendingOption != null) {
        // Arguments are the password flag, the serial paired with the pending option, a cancel
        // handler that returns to the selection dialog, and a success handler.
        CoreDeviceManagementAuthorization(
            passwordEnabled,
            Pair(deviceSn, pendingOption),
            { authOption = null },
            {
                // Clearing authOption before submit means submit's submitting flag keeps the
                // dialog hidden, with no frame where it flashes back.
                authOption = null
                submit(pendingOption)
            },
        )
    }
}

@Composable
private fun CoreDeviceTypeSwitchDialogContent(
    title: String,
    currentDeviceTypeCode: String,
    state: CoreDeviceTypeSwitchDialogUiState,
    onSelect: (CoreDevicePurposeOption) -> Unit,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    val selectedOption = state.selectedOption
    // confirmEnabled repeats the guard in confirm, so the button and the handler agree. The width
    // is fixed at 70%, and submitting is passed as false.
    CoreDevicePurposeSelectionDialog(
        title = title,
        option = selectedOption,
        confirmText = stringResource(R.string.device_purpose_confirm),
        confirmEnabled = !state.submitting &&
            selectedOption != null &&
            selectedOption.backendCode != currentDeviceTypeCode,
        submitting = false,
        onSelect = onSelect,
        onConfirm = onConfirm,
        options = coreDeviceTypeSwitchOptions,
        widthFraction = 0.7f,
        onClose = onClose,
    )
}

/**
 * 可滑动关闭的离线设备通知卡片，仅支持从右向左滑动消除。
 */
@Composable
fun CoreDismissibleOfflineDeviceNoticeCard(
    notice: CoreOfflineDeviceNotice,
    onDismiss: () -> Unit,
    onView: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying by eventId gives each notice its own swipe state, so a dismissed position is not
    // handed to another notice when the list changes.
    key(notice.eventId) {
        val dismissState = rememberSwipeToDismissBoxState()
        // The effect reruns on every swipe-state change. Because start-to-end is disabled, any
        // value other than Settled means an end-to-start dismissal, and that calls onDismiss.
        CoreLaunchedEffect(dismissState.currentValue) {
            if (dismissState.currentValue != SwipeToDismissBoxValue.Settled) {
                onDismiss()
            }
        }
        // backgroundContent is empty, so nothing is drawn behind the card while it is being
        // swiped.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = {},
            modifier = modifier.fillMaxWidth(),
            enableDismissFromStartToEnd = false,
        ) {
            // Only onView is passed to the card; dismissal happens through the swipe alone.
            CoreOfflineDeviceNoticeCard(notice, onView)
        }
    }
}

/** The device types a device can be switched to, in the order the switch dialog lists them. */
@Suppress("UNCHECKED_CAST")
private val coreDeviceTypeSwitchOptions: List<CoreDevicePurposeOption>
    get() = CoreDevicePurposeOptionKt.coreDeviceTypeSwitchOptions as List<CoreDevicePurposeOption>
