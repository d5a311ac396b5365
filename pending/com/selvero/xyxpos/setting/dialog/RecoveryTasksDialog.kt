@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.ui.dialog.contentPadding
import com.selvero.xyxpos.core.util.normalizeMoneyCharacters
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.ordersystem.advertisement.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import androidx.compose.foundation.border
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.setting.ShopRepository
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.material3.Surface
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.text.input.ImeAction
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.setting.SettingShopDeviceRepository
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.ui.dialog.colors
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.LocalCoreStaffAuthorizationRequired
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialog
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import java.math.BigDecimal
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.contentDescription
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.produceState
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import androidx.compose.foundation.lazy.items
import androidx.compose.animation.core.Animatable
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.IconButton
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.semantics
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator


/**
 * imagePickerEnabled also gates closing: when it is false the header close button is hidden and
 * Cancel is disabled, so the dialog can only be left through onApply.
 */
@Composable
internal fun SettingBackgroundDialogContent(
    primaryLabel: String,
    closeLabel: String,
    imagePickerEnabled: Boolean,
    confirmEnabled: Boolean,
    onDismiss: () -> Unit,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onBrowse: () -> Unit,
    onApply: () -> Unit,
    confirmDisabledReason: AppBackgroundPreset?,
    imagePath: String,
    content: LazyListScope.() -> Unit,
) {
    val isPortrait = isPortraitWindow()
    // Landscape gets 1440dp so the preview and options fit side by side. Portrait stacks them at
    // 540dp.
    val dialogWidth = if (isPortrait) 540.dp else 1440.dp
    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = dialogWidth.value,
    ) {
      Surface(shape = RoundedCornerShape(sdp(16)), color = Color.White) {
      Column {
        // Pin the title and actions while the preview and picker scroll.
        SettingBackgroundDialogHeader(
            title = primaryLabel,
            onDismiss = onDismiss,
            closable = imagePickerEnabled,
        )
        // weight(1f) gives the list all height left between the header and the actions. Only this
        // region scrolls, and the divider and buttons stay at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(
                    horizontal = sdp(32),
                    vertical = sdp(18),
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(18)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The preview and options panel form the first list item. Items added by content()
            // always follow it and scroll with it.
            item {
                if (isPortrait) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(sdp(18)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The preview is driven by confirmDisabledReason, and null is passed
                        // through unchanged.
                        SettingBackgroundPreviewCard(
                            widthFraction = 1f,
                            preset = confirmDisabledReason,
                            imagePath = imagePath,
                            modifier = Modifier.height(sdp(356)),
                        )
                        SettingBackgroundOptionsPanel(
                            modifier = Modifier.fillMaxWidth(),
                            portrait = true,
                            imagePickerEnabled = imagePickerEnabled,
                            confirmEnabled = confirmEnabled,
                            confirmDisabledReason = confirmDisabledReason,
                            imagePath = imagePath,
                            onDefault = onDefault,
                            onCustom = onCustom,
                            onBrowse = onBrowse,
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The preview's 0.62 fraction and the options panel's 0.38 weight add up
                        // to 1 and give a 62/38 split, with a fixed 34sdp spacer between them.
                        SettingBackgroundPreviewCard(
                            widthFraction = 0.62f,
                            preset = confirmDisabledReason,
                            imagePath = imagePath,
                            modifier = Modifier.height(sdp(680)),
                        )
                        Spacer(modifier = Modifier.width(sdp(34)))
                        SettingBackgroundOptionsPanel(
                            modifier = Modifier.weight(0.38f),
                            portrait = false,
                            imagePickerEnabled = imagePickerEnabled,
                            confirmEnabled = confirmEnabled,
                            confirmDisabledReason = confirmDisabledReason,
                            imagePath = imagePath,
                            onDefault = onDefault,
                            onCustom = onCustom,
                            onBrowse = onBrowse,
                        )
                    }
                }
            }
            content()
        }
        HorizontalDivider(
            thickness = sdp(1),
            color = Color(0xFFDCE6F1),
        )
        // dismissEnabled follows imagePickerEnabled rather than confirmEnabled, so Cancel and the
        // header close button are always enabled or disabled together.
        SettingBackgroundDialogActions(
            primaryLabel = primaryLabel,
            onDismiss = onDismiss,
            onConfirm = onApply,
            confirmEnabled = confirmEnabled,
            dismissEnabled = imagePickerEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = sdp(8),
                    bottom = sdp(28),
                ),
        )
      }
      }
    }
}


@Composable
internal fun SettingBackgroundFileContent(
    currentPath: String?,
    entries: List<CoreLocalImageEntry>,
    selectedEntry: String?,
    loading: Boolean,
    canGoUp: Boolean,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onUp: () -> Unit,
    onEntry: (CoreLocalImageEntry) -> Unit,
    onConfirm: () -> Unit,
) {
    val portrait = isPortraitWindow()
    // The same width is given to the dialog scope and to the content, so the layout inside matches
    // the dialog frame.
    val width = if (portrait) 540f else 1120f
    SettingBackgroundFileDialogBody(
        onDismiss, width, selectedEntry, portrait, currentPath, loading, onUp, onRefresh, canGoUp, entries, onEntry, onConfirm
    )

}

@Composable
internal fun SettingBackgroundFileDialog(
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    // An empty path is the starting folder. Going up cuts at the last slash, so "a/b" becomes "a",
    // and "a" becomes "".
    var currentPath by rememberSaveable { mutableStateOf("") }
    var rawEntries by remember { mutableStateOf<List<String>>(emptyList()) }
    var entries by remember { mutableStateOf(if (isPreview) SettingBackgroundImageDialogPreviewsKt.previewBackgroundStorageEntries else emptyList()) }
    var selectedPath by rememberSaveable { mutableStateOf("") }
    // Outside the preview, the dialog shows as loading until the first load reports back. The
    // preview never loads, so there it starts idle.
    var loading by remember { mutableStateOf(!isPreview) }
    // Both the observer and the refresh action bump this counter, and the counter is a key of the
    // load effect below.
    var refreshToken by remember { mutableIntStateOf(0) }
    var initialized by remember { mutableStateOf(false) }

    // Storage is only read outside of the layout preview.
    if (!isPreview) {
        // Keyed on context, so the observer is disposed and registered again only when the context
        // changes.
        DisposableEffect(context) {
            // The observer reads path and selection through lambdas, so it sees current values
            // without being registered again, and bumping the token forces a reload.
            val observer = SettingBackgroundFileDialogEffects.observe(
                context = context,
                currentPath = { currentPath },
                selectedPath = { selectedPath },
                onChanged = { refreshToken++ },
            )
            onDispose { observer.dispose() }
        }
        // Loading restarts only when the path or the token changes; selectedPath and initialized
        // are read as they are when the load launches.
        CoreLaunchedEffect(currentPath, refreshToken) {
            SettingBackgroundFileDialogEffects.load(
                context = context,
                currentPath = currentPath,
                selectedPath = selectedPath,
                refreshToken = refreshToken,
                initialized = initialized,
                setLoading = { loading = it },
                setCurrentPath = { currentPath = it },
                setSelectedPath = { selectedPath = it },
                setInitialized = { initialized = it },
                setEntries = { entries = it },
                setRawEntries = { rawEntries = it },
            )
        }
    }

    // Going up clears the selection so a file from the child folder is not carried along. Confirm
    // passes selectedPath as it is, which may be empty.
    SettingBackgroundFileContent(
        currentPath = currentPath,
        entries = entries,
        selectedEntry = selectedPath,
        loading = loading,
        canGoUp = initialized,
        onDismiss = onDismiss,
        onRefresh = { refreshToken++ },
        onUp = {
            currentPath = currentPath.substringBeforeLast('/', "")
            selectedPath = ""
        },
        // A folder opens; a file becomes the selection.
        onEntry = { entry ->
            if (entry.directory) {
                currentPath = entry.path
                selectedPath = ""
            } else {
                selectedPath = entry.path
            }
        },
        onConfirm = { onSelected(selectedPath) },
    )
}

@Composable
fun SettingBackgroundImageDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ready once the stored background has been read (or failed to read).
    val showDialog = remember { mutableStateOf(false) }
    val selectionInitialized = rememberSaveable { mutableStateOf(false) }

    // The image file applied on confirm, and the last file picked (restored by the custom option).
    val backgroundImagePath = rememberSaveable { mutableStateOf<String?>(null) }
    val backgroundImageName = rememberSaveable { mutableStateOf<String?>(null) }
    val preset = rememberSaveable { mutableStateOf<AppBackgroundPreset?>(null) }

    var imgDialog by rememberSaveable { mutableStateOf(false) }
    // Set while the choice is being applied.
    val confirmReset = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        prepareBackgroundSelection(
            context = context,
            selectionInitialized = selectionInitialized,
            selectedImagePath = backgroundImagePath,
            customImagePath = backgroundImageName,
            selectedPreset = preset,
            isSelectionReady = showDialog,
        )
    }

    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            // The settings screen returns no permission result, so access is checked again on
            // return and the file dialog opens only if it was granted there.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                imgDialog = true
            }
        }

    // Opens the file dialog once storage access is granted, otherwise asks for it in the app settings.
    val openPicker: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            imgDialog = true
        } else {
            picker.launch(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ),
            )
        }
    }

    // While the file dialog is open, it replaces the content.
    if (imgDialog) {
        SettingBackgroundFileDialog(
            { imgDialog = false },
            {
                // A picked file becomes both the current path and the remembered name, and any
                // preset is dropped so only one background source is active.
                backgroundImageName.value = it
                backgroundImagePath.value = it
                preset.value = null
                imgDialog = false
            },
        )
        // Returning early keeps the settings content out of composition while the file dialog is
        // open.
        return
    }
    val showConfirm = showDialog.value && !confirmReset.value
    SettingBackgroundDialogContent(
        primaryLabel = stringResource(R.string.setting_background_apply),
        closeLabel = stringResource(R.string.common_cancel),
        imagePickerEnabled = showConfirm,
        confirmEnabled = showConfirm,
        onDismiss = { if (!confirmReset.value) onDismiss() },
        onDefault = {
            // Only the path is cleared; the name stays so the same file can be restored without
            // picking again.
            backgroundImagePath.value = null
            preset.value = null
        },
        onCustom = {
            // With no remembered file there is nothing to restore, so the picker opens instead.
            if (backgroundImageName.value.isNullOrEmpty()) {
                openPicker()
            } else {
                backgroundImagePath.value = backgroundImageName.value
                preset.value = null
            }
        },
        onBrowse = openPicker,
        onApply = {
            // Set before applying so that dismiss requests from the content are ignored until
            // the store has the choice.
            confirmReset.value = true
            scope.launch {
                RecompositionRunnerCoroutine().applyBackgroundImage(
                    selectedSource = backgroundImagePath,
                    selectedBuiltInPreset = preset,
                    applying = confirmReset,
                    context = context,
                    dismiss = onDismiss,
                )
            }
        },
        confirmDisabledReason = preset.value,
        imagePath = backgroundImagePath.value.orEmpty(),
    ) {
        items(AppBackgroundPreset.entries) { option ->
            SettingBackgroundPresetRow(
                preset = option,
                selected = preset.value == option,
                enabled = showConfirm,
            ) {
                preset.value = option
                // Choosing a preset clears the custom path, keeping the two mutually exclusive.
                backgroundImagePath.value = null
            }
        }
    }
}

@Composable
internal fun SettingCashDrawerInitialAmountDialog(
    initialAmount: BigDecimal,
    isEnabled: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal?) -> Unit,
) {
    // Keyed on initialAmount, so a new initial amount replaces whatever the user typed.
    val amountState = remember(initialAmount) {
        mutableStateOf(CoreMoneyFormatter.formatNumber(initialAmount))
    }
    val amountText = amountState.value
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
    // The body keeps no state of its own; input is disabled while the dialog is disabled.
    SettingCashDrawerInitialAmountDialogContent(
        onDismiss = dismissDialog,
        isSaving = !isEnabled,
        amountText = amountState,
        onSave = submitInitialAmount,
        parsedAmount = parsedAmount,
    )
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
        code = "pos_settings_devices",
        resetKey = deviceSn,
    )
    val scope = rememberCoroutineScope()
    // Runs the action once the operation's staff authorization is granted (at once when none is
    // required); a lapsed or refused grant runs nothing.
    val startAuthorization: (() -> Unit) -> Unit = { action ->
        scope.launch { if (authorizedOperation.authorize { true }) action() }
    }

    CoreAuthorizedOperationContent(
        operation = authorizedOperation,
    ) {
        // The panel of the name dialog: a 900 sdp white surface, title row with close, the prompt
        // and the confirm button at the end.
        CoreFormDialog(onDismissRequest = onDismiss, widthDp = 900f) {
            Surface(
                modifier = Modifier.width(sdp(900)),
                shape = RoundedCornerShape(sdp(16)),
                color = Color.White,
            ) {
                Column(
                    modifier = Modifier.padding(sdp(32)),
                    verticalArrangement = Arrangement.spacedBy(sdp(24)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    CoreDialogTitleRow(onDismiss) {
                        Column {
                            Text(
                                text = stringResource(R.string.setting_device_delete_password_title),
                                color = SettingHomeTokens.Text,
                                fontSize = ssp(28),
                                fontWeight = FontWeight.Bold,
                            )
                            Text(text = deviceSn, color = SettingHomeTokens.MutedText, fontSize = ssp(20))
                        }
                    }
                    Text(
                        text = stringResource(R.string.setting_device_delete_password_prompt),
                        fontSize = ssp(24),
                        lineHeight = ssp(34),
                        color = SettingHomeTokens.Text,
                        fontWeight = FontWeight.Medium,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SettingDeviceNameDialogButton(
                            text = stringResource(R.string.setting_password_confirm),
                            isHighlighted = true,
                            isEnabled = !isSubmitting,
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
                    }
                }
            }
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
    val nameState = remember(initialName) { mutableStateOf(initialName) }
    val savingState = remember { mutableStateOf(false) }
    var deviceName by nameState
    var isSaving by savingState
    val targetName = deviceName.trim()
    // The remembered lambda is rebuilt when the trimmed text changes. It reads isSaving through
    // its state delegate, so it sees the current value at click time.
    val submit = remember(targetName, scope, onSaved, onSaveFailed) {
        lambda@{
            if (isSaving || targetName.isBlank()) {
                return@lambda
            }
            isSaving = true
            scope.launch {
                ShopRepository.updateDeviceName(targetName)
                    .onSuccess {
                        onSaved(targetName)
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
    val authorizedOperation = rememberAuthorizedOperation(
        code = "pos_settings_business",
        resetKey = initialName,
    )
    val authorizedSubmit: () -> Unit = {
        scope.launch { if (authorizedOperation.authorize { true }) submit() }
    }
    val title = currentName.orEmpty()

    CoreAuthorizedOperationContent(operation = authorizedOperation) {
        CoreFormDialog(onDismissRequest = onDismiss, widthDp = 900f) {
            // The dialog is 900 sdp wide with 16 sdp corners on a white surface.
            Surface(
                modifier = Modifier.width(sdp(900)),
                shape = RoundedCornerShape(sdp(16)),
                color = Color.White,
            ) {
                // The form has 32 sdp of padding around a column whose children are 24 sdp apart.
                Column(
                    modifier = Modifier.padding(sdp(32)),
                    verticalArrangement = Arrangement.spacedBy(sdp(24)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // While a save runs, the title row, the text field and the cancel button are
                    // all disabled.
                    CoreDialogTitleRow(onDismiss, closeEnabled = !isSaving, showCloseButton = false) {
                        Text(text = title, color = SettingHomeTokens.Text, fontSize = ssp(28), fontWeight = FontWeight.Bold)
                    }
                    CoreManagedOutlinedTextField(
                        value = deviceName,
                        onValueChange = { deviceName = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSaving,
                        singleLine = true,
                        textStyle = TextStyle(color = Color(0xFF111827), fontSize = ssp(24)),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { authorizedSubmit() }),
                        placeholder = { Text(text = title, fontSize = ssp(24), color = SettingHomeTokens.MutedText) },
                        shape = RoundedCornerShape(sdp(14)),
                        colors = colors(),
                    )
                    // The buttons sit at the end of a full-width row, cancel first and confirm
                    // after it.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SettingDeviceNameDialogButton(
                            text = stringResource(R.string.core_action_cancel),
                            isHighlighted = false,
                            isEnabled = !isSaving,
                            onClick = onDismiss,
                        )
                        // Confirm needs a non-blank name and no save in progress.
                        SettingDeviceNameDialogButton(
                            text = stringResource(R.string.core_action_confirm),
                            isHighlighted = true,
                            isEnabled = targetName.isNotBlank() && !isSaving,
                            onClick = { authorizedSubmit() },
                        )
                    }
                }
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
        passwordEnabled = LocalCoreStaffAuthorizationRequired.current,
        currentDeviceTypeCode = state.deviceTypeCode,
        isMasterDevice = state.isHost,
        title = stringResource(R.string.setting_device_type_switch_title),
        switchDeviceType = remember(state) {
            val switch: suspend (CoreDevicePurposeOption) -> Unit = { option -> ShopRepository.switchDeviceType(state, option) }
            switch
        },
        onDismiss = onDismiss,
        onSwitched = remember(onSwitched) {
            { option -> onSwitched(option) }
        },
        onMasterSwitchRequired = onMasterSwitchRequired,
        onSwitchFailed = { error -> onSwitchFailed(error.message ?: error.javaClass.simpleName) },
        onSubmittingChanged = onSubmittingChanged,
        requireAuthorization = false,
    )
}

// Master switch password dialog; the switch is gated behind an authorized operation.
// All dialog states are reset whenever the device serial number changes.
@Composable
fun SettingMasterSwitchPasswordDialog(
    state: SettingShopDeviceUiState,
    onDismiss: () -> Unit,
    onSwitched: () -> Unit,
) {
    val sn = state.sn
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on sn, so every dialog flag below starts over for a different device.
    val showPasswordDialog = remember(sn) { mutableStateOf(false) }
    val authorizedOperation = rememberAuthorizedOperation(
        code = "pos_settings_devices",
        resetKey = sn,
    )
    val showMasterAccountDialog = remember(sn) { mutableStateOf(false) }
    val isSwitching = remember(sn) { mutableStateOf(false) }
    val pendingPassword = remember(sn) { mutableStateOf(false) }
    CoreAuthorizedOperationContent(
        operation = authorizedOperation,
    ) {
        coreHttpEnvConfigDialogContent(
            state = state, onDismissRequest = onDismiss, showPasswordDialog = showPasswordDialog, authorizedOperation = authorizedOperation, isSwitching = isSwitching, showMasterAccountDialog = showMasterAccountDialog, pendingPassword = pendingPassword, scope = scope, onSwitched = onSwitched, context = context
        )
    }
}

/**
 * The master switch dialog's body: it names the device, and on confirm (once the staff
 * authorization is granted) checks that the device is online and may become master, switches the
 * LAN master to it and reports back through onSwitched. Failures are shown and the dialog stays.
 */
@Composable
internal fun coreHttpEnvConfigDialogContent(
    state: SettingShopDeviceUiState,
    onDismissRequest: () -> Unit,
    showPasswordDialog: MutableState<Boolean>,
    authorizedOperation: CoreAuthorizedOperation,
    isSwitching: MutableState<Boolean>,
    showMasterAccountDialog: MutableState<Boolean>,
    pendingPassword: MutableState<Boolean>,
    scope: CoroutineScope,
    onSwitched: () -> Unit,
    context: Context,
) {
    val dismiss = { if (!isSwitching.value) onDismissRequest() }
    CoreFormDialog(onDismissRequest = dismiss, widthDp = 900f) {
        Surface(
            modifier = Modifier.width(sdp(900)),
            shape = RoundedCornerShape(sdp(16)),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(24)),
                horizontalAlignment = Alignment.Start,
            ) {
                CoreDialogTitleRow(dismiss) {
                    Column {
                        Text(
                            text = stringResource(R.string.core_common_make_primary),
                            color = SettingHomeTokens.Text,
                            fontSize = ssp(28),
                            fontWeight = FontWeight.Bold,
                        )
                        Text(text = state.name.ifBlank { state.sn }, color = SettingHomeTokens.MutedText, fontSize = ssp(20))
                    }
                }
                Text(
                    text = stringResource(R.string.setting_master_switch_prompt, state.name.ifBlank { state.sn }),
                    fontSize = ssp(24),
                    lineHeight = ssp(34),
                    color = SettingHomeTokens.Text,
                    fontWeight = FontWeight.Medium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SettingDeviceNameDialogButton(
                        text = stringResource(R.string.setting_password_confirm),
                        isHighlighted = true,
                        isEnabled = !isSwitching.value,
                        onClick = {
                            scope.launch {
                                if (isSwitching.value || !authorizedOperation.authorize { true }) return@launch
                                isSwitching.value = true
                                try {
                                    switchShopDeviceToMaster(state)
                                    CoreProminentNoticeManager.showSuccess(context.getString(R.string.setting_master_switch_done))
                                    onSwitched()
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (e: Exception) {
                                    CoreLogger.e("SettingMasterSwitch", "切主失败 sn=${state.sn} deviceId=${state.deviceId}", e)
                                    CoreProminentNoticeManager.showError(
                                        requestFailureTextOrNull(e)?.resolve(context)
                                            ?: context.getString(R.string.core_master_switch_validation_failed),
                                    )
                                } finally {
                                    isSwitching.value = false
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Checks the target on a fresh runtime device list (online, master-capable, the shop unchanged)
 * and switches the LAN master to it; a switch not acknowledged by the target fails.
 */
internal suspend fun switchShopDeviceToMaster(state: SettingShopDeviceUiState) {
    val token = ShopDataScope.captureToken()
    var stage = "validate"
    try {
        val target = SettingShopDeviceRepository.requireOnlineRuntimeDevice(state, token)
        check(state.deviceId == null || target.deviceId == state.deviceId)
        ShopDataScope.requireUnchanged(token)
        stage = "lan_switch"
        val result = OrderSyncBridge.switchMasterDevice(target.sn)
        check(result.isAllSuccess && result.successSns.contains(target.sn)) { "同步主机切换失败" }
        CoreLogger.i("DeviceMasterSwitch", "切主完成 shopId=${token.shopId} sn=${target.sn} deviceId=${target.deviceId}")
    } catch (error: Exception) {
        if (error is CancellationException || error is CoreOperationException) throw error
        throw CoreOperationException(
            requestFailureTextOrNull(error) ?: CoreText.Resource(
                if (stage == "lan_switch") R.string.core_master_switch_lan_failed else R.string.core_master_switch_validation_failed,
                emptyList(),
            ),
            error,
        )
    }
}

@Composable
fun StoreConfigurationSyncDialog(
    state: StoreConfigurationSyncUiState,
    onDismiss: () -> Unit,
    onRetry: (RealDataSyncTask) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The leading null entry stands for the customer-source row. getValue throws if state.items
    // lacks a key, so the map must hold null and every manual store task.
    val configurationTasks = listOf<RealDataSyncTask?>(null) + RealDataSyncTask.manualStoreTasks
    val taskStatuses = configurationTasks.map { task ->
        task to state.items.getValue(task)
    }
    // Tasks marked NOT_APPLICABLE drop out of the summary total. With four rows, one not
    // applicable and two succeeded, the summary reads 2 of 3.
    val applicableTasks = taskStatuses.count { (_, status) ->
        status != StoreConfigurationSyncStatus.NOT_APPLICABLE
    }
    val succeededTasks = taskStatuses.count { (_, status) ->
        status == StoreConfigurationSyncStatus.SUCCEEDED
    }
    // Portrait windows get one column so each status card keeps its full width.
    val columns = if (isPortraitWindow()) 1 else 3

    CoreFormDialog(onDismissRequest = onDismiss, widthDp = 1_120f) {
        StoreConfigurationSyncContent(
            onDismiss = onDismiss,
            colors = colors,
            columns = columns,
            taskStatuses = taskStatuses,
            onRetry = onRetry,
            succeededTasks = succeededTasks,
            applicableTasks = applicableTasks,
        )
    }
}

@Composable
private fun StoreConfigurationSyncContent(
    onDismiss: () -> Unit,
    colors: ColorScheme,
    columns: Int,
    taskStatuses: List<Pair<RealDataSyncTask?, StoreConfigurationSyncStatus>>,
    onRetry: (RealDataSyncTask) -> Unit,
    succeededTasks: Int,
    applicableTasks: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(16)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.store_configuration_recovery_title),
                modifier = Modifier.weight(1f),
                color = colors.onSurface,
                fontSize = ssp(22),
                fontWeight = FontWeight.ExtraBold,
            )
            Box(
                modifier = Modifier
                    .size(sdp(48))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.dialog_close),
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.size(sdp(32)),
                )
            }
        }
        Text(
            text = stringResource(
                R.string.store_configuration_recovery_summary,
                succeededTasks,
                applicableTasks,
            ),
            color = colors.onSurfaceVariant,
            fontSize = ssp(15),
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.heightIn(max = sdp(460)),
            verticalArrangement = Arrangement.spacedBy(sdp(10)),
            horizontalArrangement = Arrangement.spacedBy(sdp(10)),
        ) {
            // Lazy grid keys must be unique, so a null task maps to "customer_sources". No manual
            // task may carry that name, or the grid fails on the duplicate key.
            items(taskStatuses, key = { it.first?.name ?: "customer_sources" }) { (task, status) ->
                val taskName = task?.name ?: "customer_sources"
                StoreConfigurationSyncCard(
                    label = taskName,
                    status = status,
                    // The customer-source row (null task) has nothing to retry.
                    onRetry = { task?.let(onRetry) },
                )
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            TableDisplayAreaDialogButton(
                text = stringResource(R.string.dialog_close),
                backgroundColor = Color(0xFFF6F7F9),
                textColor = Color(0xFF1E1E1E),
                onClick = onDismiss,
            )
        }
    }
}

@Composable
fun TableDisplayAreaDialog(
    onDismiss: () -> Unit,
    onSaved: (TableDisplayAreaSettings) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Computed once per dialog entry so the dialog can open on cached data. Both the settings
    // cache and the desk snapshot must belong to the current shop. If either is missing, this
    // stays null and the loading view shows until the loader returns.
    val initialData = remember {
        // Settings only count when they were cached for the shop that is currently open.
        val settings = ShopDataScope.currentShopIdOrNull()
            ?.let { shopId ->
                TableDisplayAreaSettingsStore.cachedSettings
                    ?.takeIf { TableDisplayAreaSettingsStore.cachedShopId == shopId }
            }
        // The snapshot is used only if it is still fresh for this shop and the current order
        // revision.
        val cache = ShopDataScope.currentShopIdOrNull()?.let { shopId ->
            DeskInfoUtil.cachedDeskSnapshot
                ?.takeIf { snapshot -> snapshot.isFreshFor(shopId, OrderSyncBridge.orderRevision.get()) }
                ?.cache
        }
        if (settings == null || cache == null) {
            null
        } else {
            // Areas with an id of zero or below are left out of the choices.
            TableDisplayAreaDialogData(
                areas = cache.areas.filter { area -> area.id > 0L },
                settings = settings,
            )
        }
    }
    // The loader is rebuilt only when the context changes, not on every recomposition.
    val dialogLoader = remember(context) {
        tableDisplayAreaDialogDataProducer(context)
    }
    // Starts from the cached data, if any. The loader result then replaces it once, since
    // produceState has no keys.
    val dialogData by produceState(
        initialValue = initialData,
    ) {
        value = dialogLoader()
    }
    // While a save is in progress, tapping outside cannot dismiss the dialog.
    val isSaving = remember { mutableStateOf(false) }

    CoreFormDialog(
        onDismissRequest = { if (!isSaving.value) onDismiss() },
        widthDp = 760f,
    ) {
        tableDisplayAreaDialogBody(
            onDismiss = onDismiss,
            scope = scope,
            context = context,
            onSaved = onSaved,
            dialogData = dialogData,
            isSaving = isSaving,
        )
    }
}

/**
 * Loads what the table display area dialog shows: the shop's table areas (ids above zero) and the
 * stored selection, read off the main thread.
 */
internal fun tableDisplayAreaDialogDataProducer(context: Context): suspend () -> TableDisplayAreaDialogData = {
    withContext(Dispatchers.IO) {
        TableDisplayAreaDialogData(
            areas = DeskInfoUtil.loadDeskAreasBlocking().filter { area -> area.id > 0L },
            settings = TableDisplayAreaSettingsStore.read(context),
        )
    }
}

/**
 * The dialog body: all areas or only the selected ones. An empty stored selection means all
 * areas; saving hands the new settings to onSaved (the caller stores them).
 */
@Composable
internal fun tableDisplayAreaDialogBody(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    onSaved: (TableDisplayAreaSettings) -> Unit,
    dialogData: TableDisplayAreaDialogData?,
    isSaving: MutableState<Boolean>,
) {
    val savedIds = dialogData?.settings?.selectedAreaIds.orEmpty()
    // Both states start again from the stored settings whenever new data arrives.
    val showAllAreas = remember(dialogData) { mutableStateOf(savedIds.isEmpty()) }
    val selectedAreaIdsState = remember(dialogData) {
        mutableStateOf(savedIds)
    }
    @Suppress("UNCHECKED_CAST")
    val areas = (dialogData?.areas as List<DeskAreaEntity>?).orEmpty()
    // Stored ids of areas that no longer exist do not count as a selection.
    val selectedAreaIds = LinkedHashSet(selectedAreaIdsState.value.filter { id -> areas.any { it.id == id } })
    val showSelectionError = !showAllAreas.value && dialogData != null && selectedAreaIds.isEmpty()
    val saveDisabled = dialogData == null || isSaving.value || showSelectionError
    TableDisplayAreaDialogKtExternalSyntheticLambda3(
        onDismiss,
        showAllAreas,
        dialogData,
        areas,
        selectedAreaIdsState,
        showSelectionError,
        isSaving.value,
        saveDisabled,
        selectedAreaIds,
    ) { showAll ->
        isSaving.value = true
        onSaved(
            TableDisplayAreaSettings(
                if (showAll) emptySet() else selectedAreaIds.toSet(),
            ),
        )
    }()
}

@Composable
fun TableDisplayAreaDialogButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(
                color = backgroundColor,
                shape = CoreButtonTokens.PillShape,
            )
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontWeight = FontWeight.Medium,
            loading = false,
        )
    }
}

// Card showing the status of one store configuration sync step, with a retry button
// for failed or timed out steps.
@Composable
fun StoreConfigurationSyncCard(
    label: String,
    status: StoreConfigurationSyncStatus,
    onRetry: () -> Unit,
) {
    val versionColors = MaterialTheme.colorScheme
    val isFailed = status == StoreConfigurationSyncStatus.FAILED
    val isTimedOut = status == StoreConfigurationSyncStatus.TIMED_OUT
    // Not keyed on status, so the flag survives the status changes a retry causes.
    val isRetrying = remember { mutableStateOf(false) }
    val statusLabelRes = when (status) {
        StoreConfigurationSyncStatus.WAITING -> {
            R.string.setting_store_sync_waiting
        }
        StoreConfigurationSyncStatus.RUNNING -> {
            R.string.setting_store_sync_running
        }
        StoreConfigurationSyncStatus.SUCCEEDED -> {
            R.string.setting_store_sync_completed
        }
        StoreConfigurationSyncStatus.FAILED -> {
            R.string.setting_store_sync_step_failed
        }
        StoreConfigurationSyncStatus.TIMED_OUT -> {
            R.string.setting_store_sync_result_timeout
        }
        StoreConfigurationSyncStatus.NOT_APPLICABLE -> {
            R.string.setting_store_sync_not_applicable
        }
    }
    val badgeStyle = when (status) {
        // The text colour sits 34% of the way from primary toward onSurface.
        StoreConfigurationSyncStatus.SUCCEEDED -> Pair(versionColors.primary.copy(alpha = 0.12f), lerp(versionColors.primary, versionColors.onSurface, 0.34f))
        StoreConfigurationSyncStatus.RUNNING -> Pair(versionColors.primary.copy(alpha = 0.12f), Color(0xFF9A3412))
        StoreConfigurationSyncStatus.FAILED, StoreConfigurationSyncStatus.TIMED_OUT -> Pair(
            versionColors.errorContainer, versionColors.onErrorContainer
        )
        StoreConfigurationSyncStatus.WAITING, StoreConfigurationSyncStatus.NOT_APPLICABLE -> Pair(
            versionColors.surfaceContainerHigh, versionColors.onSurfaceVariant
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(124))
            .background(
                versionColors.surfaceContainerLowest, RoundedCornerShape(sdp(16))
            )
            .border(
                sdp(1), if (isFailed || isTimedOut) versionColors.error.copy(alpha = 0.23f) else versionColors.outlineVariant, RoundedCornerShape(sdp(16))
            )
            .padding(start = sdp(18), top = sdp(8), end = sdp(6), bottom = sdp(8)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(10)),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label, color = versionColors.onSurface, fontSize = ssp(20), fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(statusLabelRes),
                modifier = Modifier
                    .background(
                        badgeStyle.first, RoundedCornerShape(sdp(12))
                    )
                    .padding(
                        horizontal = sdp(9), vertical = sdp(4)
                    ),
                color = badgeStyle.second,
                fontSize = ssp(16),
            )
        }
        // The button stays shown while retrying, even after the status moves to WAITING or
        // RUNNING, so the spinning icon keeps running until the loop ends.
        if (isFailed || isTimedOut || isRetrying.value) {
            val retryAnimationPlaying = stringResource(R.string.core_common_retry)
            // This sits inside the conditional block, so the progress resets whenever the retry
            // button leaves composition.
            val retryProgress = remember { Animatable(0.0f) }
            if (isRetrying.value) {
                // The long-lived effect reads the latest status through this holder; a plain
                // captured value would stay frozen at the status from when the effect started.
                val isSyncInProgress = rememberUpdatedState(
                    status == StoreConfigurationSyncStatus.WAITING || status == StoreConfigurationSyncStatus.RUNNING
                )
                // Keyed on Unit, this effect starts when retrying begins and is dropped from
                // composition once isRetrying clears. Each loop turn is one full spin, and the
                // loop always runs at least one turn, even if the status is already failed again.
                CoreLaunchedEffect(Unit) {
                    // Keep spinning the retry icon while the step is still waiting or running.
                    do {
                        // Each turn restarts from 0, so rotation runs 0 to 360 degrees again; 1.0
                        // maps to 360, which looks the same as 0, so the restart shows no jump.
                        retryProgress.snapTo(0f)
                        retryProgress.animateTo(1f)
                    } while (isSyncInProgress.value)
                    // Ending the retry either re-enables the button (still failed or timed out) or
                    // removes it (completed or skipped).
                    isRetrying.value = false
                }
            }
            IconButton(
                onClick = {
                    isRetrying.value = true
                    onRetry()
                },
                modifier = Modifier
                    .size(sdpAtLeast(48f, 56))
                    .semantics { contentDescription = retryAnimationPlaying }
                ,
                enabled = (isFailed || isTimedOut) && !isRetrying.value,
            ) {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = null,
                    modifier = Modifier.rotate(retryProgress.value * 360f),
                    tint = versionColors.primary,
                )
            }
        }
    }
}

@Composable
fun TableDisplayAreaLoadingView() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(160))
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(sdp(10)),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.setting_loading_table_area),
            color = Color(0xFF6B7280),
            fontSize = ssp(22),
        )
    }
}

@Composable
fun TableDisplayAreaModeRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Padding comes after clickable, so the whole padded area takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(sdp(10))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        // The indicator gets the same callback as the row, so a tap on either reports one click.
        // The caller owns the selection and sets `selected`.
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onClick,
        )
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * `checked` holds the ids of selected areas. Ids missing from `areas` are never drawn.
 */
@Composable
fun TableDisplayAreaOptionList(
    areas: List<DeskAreaEntity>,
    checked: Set<Long>,
    onToggleArea: (Long) -> Unit
) {
    // The height is capped, so a long area list scrolls inside the dialog instead of stretching
    // it.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = sdp(360)),
        verticalArrangement = Arrangement.spacedBy(sdp(10))
    ) {
        // Keys are area ids, so each row keeps its identity when the list changes. Ids must be
        // unique, because LazyColumn rejects duplicate keys.
        items(areas, key = { area -> area.id }) { area ->
            val areaId = area.id
            TableDisplayAreaOptionRow(
                area = area,
                checked = areaId in checked,
                onClick = { onToggleArea(areaId) }
            )
        }
    }
}

@Composable
fun TableDisplayAreaOptionRow(
    area: DeskAreaEntity,
    checked: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFFFFFFF),
                shape = RoundedCornerShape(sdp(10))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        CoreDialogCheckboxIndicator(
            checked = checked,
            onCheckedChange = { onClick() }
        )
        Text(
            text = area.name.orEmpty().ifBlank {
                stringResource(R.string.setting_unnamed_region_format, area.id)
            },
            color = Color(0xFF111827),
            fontSize = ssp(24)
        )
    }
}
