package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.setting.ShopRepository
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.LocalCoreStaffAuthorizationRequired
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialog
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import java.math.BigDecimal
import kotlinx.coroutines.launch

// Device-related setting dialogs: the cash drawer initial amount,
// the device deletion password, the device name and the device type switch dialogs.

@Composable
internal fun SettingCashDrawerInitialAmountDialog(
    initialAmount: BigDecimal,
    isEnabled: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal?) -> Unit,
) {
    // Keyed on initialAmount, so a new initial amount replaces whatever the user typed.
    var amountText by remember(initialAmount) {
        mutableStateOf(CoreMoneyFormatter.formatNumber(initialAmount))
    }
    val decimalPlaces = CoreMoneyFormatter.decimalPlaces()
    val calculation = CoreMoneyFormatter.currencyCalculation()
    // Only non-negative amounts rounded to the currency's decimal places are accepted.
    val parsedAmount = amountText
        .trim()
        .normalizeMoneyCharacters()
        .toBigDecimalOrNull()
        ?.let { value -> CoreMoneyFormatter.round(value, decimalPlaces, calculation) }
        ?.takeIf { value -> value >= BigDecimal.ZERO }
    // Confirm does nothing while disabled or while the text does not parse to an accepted amount.
    // For example, "abc" and "-1" both give null. The trailing Unit keeps the lambda's type as ()
    // -> Unit.
    val submitInitialAmount = remember(isEnabled, parsedAmount, onConfirm) {
        {
            if (isEnabled && parsedAmount != null) {
                onConfirm(parsedAmount)
            }
            Unit
        }
    }
    // Dismissal is ignored while the dialog is disabled, so with the default isEnabled = false
    // neither the close button nor the dismiss request closes it.
    val dismissDialog = remember(isEnabled, onDismiss) {
        {
            if (isEnabled) {
                onDismiss()
            }
        }
    }
    AutoSizeDialog(
        onDismissRequest = dismissDialog,
    ) {
        CashDrawerInitialAmountDialog(
            amountText = amountText,
            inputEnabled = isEnabled,
            parsedAmount = parsedAmount,
            onAmountChange = { amountText = it },
            onClose = dismissDialog,
            onConfirm = submitInitialAmount,
        )
    }
}

@Composable
internal fun SettingDeviceDeletePasswordDialog(
    deviceSn: String,
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Keyed on deviceSn, so the submitting flag starts over for each device.
    var isSubmitting by remember(deviceSn) { mutableStateOf(false) }
    val authorizedOperation = rememberAuthorizedOperation(
        scene = "pos_settings_devices",
        target = deviceSn,
    )

    CoreAuthorizedOperationContent(
        operation = authorizedOperation,
    ) { startAuthorization ->
        PickupBoardPanel(
            title = stringResource(R.string.setting_device_delete_password_title),
            subtitle = deviceSn,
            onClose = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(18)),
            contentPadding = PaddingValues(sdp(12)),
            verticalSpacing = sdp(8),
            footer = {
                CoreMiniButton(
                    text = stringResource(R.string.setting_password_confirm),
                    enabled = !isSubmitting,
                    emphasized = true,
                    onClick = {
                        startAuthorization {
                            // The authorization callback can arrive after the click, so the flag
                            // is checked again here to call onAuthorized at most once.
                            // isSubmitting is never set back to false, so the dialog allows one
                            // confirm per deviceSn.
                            if (!isSubmitting) {
                                isSubmitting = true
                                onAuthorized()
                            }
                        }
                    },
                )
            },
        ) {
            Text(
                text = stringResource(R.string.setting_device_delete_password_prompt),
                fontSize = sp2dp(24f),
                lineHeight = sp2dp(34f),
                color = SettingHomeTokens.Text,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
internal fun SettingDeviceNameDialog(
    currentName: String?,
    initialName: String,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    onSaveFailed: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var deviceName by remember(initialName) { mutableStateOf(initialName) }
    var isSaving by remember { mutableStateOf(false) }
    val targetName = deviceName.trim()
    // The remembered lambda is rebuilt when the trimmed text changes. It reads isSaving through
    // its state delegate, so it sees the current value at click time.
    val submit = remember(targetName, scope, onSaved, onSaveFailed) {
        lambda@{
            // The name is filtered again before validation. A validation error is reported even
            // when a save is already running. The blank check comes after validation.
            val normalizedName = targetName.removeInvalidShopDeviceNameCharacters()
            val nameError = normalizedName.shopDeviceNameValidationError()
            if (nameError != null) {
                onSaveFailed(nameError)
                return@lambda
            }
            if (isSaving || normalizedName.isBlank()) {
                return@lambda
            }
            isSaving = true
            scope.launch {
                ShopRepository.updateDeviceName(normalizedName)
                    .onSuccess {
                        onSaved(normalizedName)
                    }
                    .onFailure { error ->
                        onSaveFailed(error.message ?: "Device name update failed")
                    }
                // Runs after both success and failure, so the dialog becomes usable again once the
                // save ends either way.
                isSaving = false
            }
            Unit
        }
    }
    // Authorization targets the name the dialog opened with, not the edited name.
    val authorizedSubmit = authorizedAction(
        scene = "pos_settings_business",
        target = initialName,
        onAuthorized = submit,
    )

    // The background is not dimmed while a save is in progress.
    CoreFormDialog(
        onDismissRequest = onDismiss,
        dimBackground = !isSaving,
        boardWidth = 900.dp,
    ) {
        PickupBoardPanel(
            title = stringResource(R.string.setting_device_name_label),
            subtitle = currentName,
            onClose = onDismiss,
            maxHeight = sdp(340),
            contentPadding = PaddingValues(sdp(12)),
            footer = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(sdp(14)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SettingDeviceNameDialogButton(
                        text = stringResource(R.string.setting_cancel),
                        isHighlighted = false,
                        isEnabled = !isSaving,
                        onClick = onDismiss,
                    )
                    // This is disabled for whitespace-only input. That matches the blank check
                    // inside submit.
                    SettingDeviceNameDialogButton(
                        text = stringResource(R.string.setting_confirm),
                        isHighlighted = true,
                        isEnabled = !isSaving && targetName.isNotBlank(),
                        onClick = { authorizedSubmit() },
                    )
                }
            },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(sdp(10)),
            ) {
                Text(
                    text = stringResource(R.string.setting_device_name_hint),
                    fontSize = sp2dp(24f),
                    lineHeight = sp2dp(32f),
                    fontWeight = FontWeight.Medium,
                    color = SettingHomeTokens.Text,
                )
                BasicTextField(
                    value = deviceName,
                    onValueChange = {
                        deviceName = it.removeInvalidShopDeviceNameCharacters()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = sdp(112)),
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = sp2dp(24f),
                        lineHeight = sp2dp(32f),
                        fontWeight = FontWeight.Medium,
                        color = SettingHomeTokens.Text,
                    ),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = sdp(112))
                                .background(AppTokens.PageContentBackground, RoundedCornerShape(sdp(8)))
                                .border(
                                    width = 1.dp,
                                    color = AppTokens.Divider,
                                    shape = RoundedCornerShape(sdp(8)),
                                )
                                .padding(horizontal = sdp(16)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The placeholder also shows for whitespace-only text, because the
                            // check uses isBlank.
                            if (deviceName.isBlank()) {
                                Text(
                                    text = stringResource(R.string.setting_device_name_placeholder),
                                    fontSize = sp2dp(24f),
                                    lineHeight = sp2dp(32f),
                                    color = SettingHomeTokens.MutedText,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun SettingDeviceNameDialogButton(
    text: String,
    isHighlighted: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    // The start padding comes before the background, so it adds space outside the pill. The pill
    // width stays between 150 and 220 scaled dp.
    Row(
        modifier = Modifier
            .padding(start = sdp(14))
            .widthIn(min = sdp(150), max = sdp(220))
            .heightIn(min = sdpAtLeast(44f, 52))
            .alpha(if (isEnabled) 1f else 0.45f)
            .background(
                Color(if (isHighlighted) 0xFFFF5C00 else 0xFFF2F4F7),
                CoreButtonTokens.PillShape,
            )
            .clickable(enabled = isEnabled, onClick = onClick)
            .padding(horizontal = sdp(8), vertical = sdp(8)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreActionButtonText(
            text = text,
            color = if (isHighlighted) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
internal fun SettingDeviceTypeSwitchDialog(
    state: SettingShopDeviceUiState,
    onDismiss: () -> Unit,
    onSwitched: (CoreDevicePurposeOption) -> Unit,
    onMasterSwitchRequired: () -> Unit,
    onSwitchFailed: (String) -> Unit,
    onSubmittingChanged: (Boolean) -> Unit,
) {
    // The switch call switches the captured device to the chosen option. It is re-created whenever
    // state changes.
    CoreDeviceTypeSwitchDialog(
        deviceSn = state.sn,
        requirePassword = LocalCoreStaffAuthorizationRequired.current,
        deviceTypeCode = state.deviceTypeCode,
        isCurrentMasterDevice = state.isHost,
        title = stringResource(R.string.setting_device_type_switch_title),
        switchDeviceType = remember(state) {
            { option -> ShopRepository.switchDeviceType(state, option) }
        },
        onDismiss = onDismiss,
        onSwitched = remember(onSwitched) {
            { option -> onSwitched(option) }
        },
        onMasterSwitchRequired = onMasterSwitchRequired,
        onSwitchFailed = onSwitchFailed,
        onSubmittingChanged = onSubmittingChanged,
        false,
    )
}
