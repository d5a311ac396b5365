/*
 * Compose dialogs for device and shop settings: confirming a device deletion, renaming the device,
 * switching device type, making a device the LAN master, and choosing which table areas are shown.
 * The dialogs that need staff authorization follow one pattern. A rememberAuthorizedOperation is
 * wrapped around a CoreFormDialog by CoreAuthorizedOperationContent. Confirm launches a coroutine
 * that suspends on authorize and acts only when it returns true. A submitting or saving flag then
 * disables the buttons and, in the master switch and area dialogs, blocks dismissal. The master
 * switch validates the target against fresh runtime data and then switches the LAN master. The
 * area dialog shows cached data at once and replaces it with data read on the IO dispatcher.
 */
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
 * Asks for confirmation before deleting the device with serial deviceSn. It does not delete
 * anything itself; after authorization it calls onAuthorized, and the caller acts. isSubmitting is
 * never set back to false here, so after one authorized confirm the button stays disabled until
 * deviceSn changes.
 */
@Composable
internal fun SettingDeviceDeletePasswordDialog(
    deviceSn: String,
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Keyed by deviceSn, so opening the dialog for another serial starts again with the button
    // enabled.
    var isSubmitting by remember(deviceSn) { mutableStateOf(false) }
    // Uses the same "pos_settings_devices" code as the master switch dialog and is remembered with
    // deviceSn as its reset key.
    val authorizedOperation = rememberAuthorizedOperation(
        code = "pos_settings_devices",
        resetKey = deviceSn,
    )
    // Coroutines launched here are cancelled when the dialog leaves composition, so an
    // authorization still pending at that point never runs its action.
    val scope = rememberCoroutineScope()
    // Runs the action once the operation's staff authorization is granted (at once when none is
    // required); a lapsed or refused grant runs nothing.
    val startAuthorization: (() -> Unit) -> Unit = { action ->
        scope.launch { if (authorizedOperation.authorize { true }) action() }
    }

    // The operation passed here must be the same object that startAuthorization awaits.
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
                                    // Checked again inside the action because several taps can
                                    // each launch an authorization before recomposition disables
                                    // the button. Only the first one that gets through calls
                                    // onAuthorized.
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

/**
 * Edits the device name and saves the trimmed text through ShopRepository.updateDeviceName, after
 * staff authorization under the "pos_settings_business" code. Success reports the trimmed name to
 * onSaved and failure reports a message to onSaveFailed. The dialog does not close itself in
 * either case.
 */
@Composable
internal fun SettingDeviceNameDialog(
    currentName: String?,
    initialName: String,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    onSaveFailed: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed by initialName, so a new initial name replaces any text the user typed.
    val nameState = remember(initialName) { mutableStateOf(initialName) }
    // Not keyed, so a save still in progress keeps the dialog disabled even if initialName
    // changes.
    val savingState = remember { mutableStateOf(false) }
    var deviceName by nameState
    var isSaving by savingState
    // Recomputed on every recomposition, for example "  Till 2 " becomes "Till 2". This value is
    // what is validated, saved and reported.
    val targetName = deviceName.trim()
    // Re-created whenever the trimmed name changes, so the lambda always captures the current
    // name. isSaving is read through the delegated state when the lambda runs, not when it is
    // created.
    val submit = remember(targetName, scope, onSaved, onSaveFailed) {
        lambda@{
            // Blocks both a blank name and a second save while one is running. This matters
            // because the IME Done action reaches submit even when the confirm button is disabled.
            if (isSaving || targetName.isBlank()) {
                return@lambda
            }
            // Set before the coroutine starts, so a second call in the same frame already sees a
            // save running.
            isSaving = true
            scope.launch {
                ShopRepository.updateDeviceName(targetName)
                    .onSuccess {
                        onSaved(targetName)
                    }
                    .onFailure { error ->
                        onSaveFailed(error.message ?: "Device name update failed")
                    }
                // Runs after either the success or the failure callback, which re-enables the
                // field and buttons.
                isSaving = false
            }
            // Makes the lambda return Unit, so the remembered value is typed () -> Unit.
            Unit
        }
    }
    val authorizedOperation = rememberAuthorizedOperation(
        code = "pos_settings_business",
        resetKey = initialName,
    )
    // Launches one coroutine for authorization, and submit then launches a second one for the
    // save. A refused authorization leaves isSaving untouched.
    val authorizedSubmit: () -> Unit = {
        scope.launch { if (authorizedOperation.authorize { true }) submit() }
    }
    // A null currentName gives an empty title. The same text is used as the field's placeholder.
    val title = currentName.orEmpty()

    CoreAuthorizedOperationContent(operation = authorizedOperation) {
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

/**
 * Pill button shared by these dialogs: orange with white text when highlighted, otherwise light
 * grey with dark text. It is 150 to 220 sdp wide. When disabled it is drawn at 45% opacity and
 * ignores clicks.
 */
@Composable
internal fun SettingDeviceNameDialogButton(
    text: String,
    isHighlighted: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The start padding comes before the background, so the 14 sdp
    // gap between neighbouring buttons lies outside the pill. The last padding comes after
    // clickable, so it lies inside the pill and inside the touch area.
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
        // Text colour follows the same highlighted flag as the background above.
        CoreActionButtonText(
            text = text,
            color = if (isHighlighted) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Adapts the device UI state to CoreDeviceTypeSwitchDialog. Password prompting follows
 * LocalCoreStaffAuthorizationRequired, and requireAuthorization is passed as false. A failure is
 * reported with the exception's message, or with its simple class name when there is no message.
 */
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
            // The explicit type is needed so the lambda is a suspend function value that can call
            // ShopRepository.switchDeviceType.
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
    // sn is the key for every remembered state below and for the authorized operation.
    val sn = state.sn
    val scope = rememberCoroutineScope()
    // The context is handed down so the notices can load strings after the switch coroutine
    // finishes.
    val context = LocalContext.current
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
        // Passes all the states and the scope down so the body keeps no state of its own.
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
    // While a switch runs, both the dialog's own dismiss request and the title row's close are
    // ignored.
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
                        // A device with a blank name is shown by its serial number, here and in
                        // the prompt below.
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
                                // isSwitching is checked first, so a tap during a running switch
                                // does not ask for authorization again. A refused authorization
                                // ends the coroutine with nothing shown.
                                if (isSwitching.value || !authorizedOperation.authorize { true }) return@launch
                                // Set only after authorization succeeds, so the button stays
                                // enabled while authorization is pending.
                                isSwitching.value = true
                                try {
                                    // Throws CoreOperationException for validation or LAN
                                    // failures; the handlers below turn that into a notice.
                                    switchShopDeviceToMaster(state)
                                    CoreProminentNoticeManager.showSuccess(context.getString(R.string.setting_master_switch_done))
                                    // Called only after the success notice, and only when the
                                    // switch returned normally.
                                    onSwitched()
                                } catch (cancelled: CancellationException) {
                                    // Cancellation is rethrown rather than shown as a failure. On
                                    // the JVM the coroutine CancellationException is this same
                                    // java.util.concurrent type.
                                    throw cancelled
                                } catch (e: Exception) {
                                    CoreLogger.e("SettingMasterSwitch", "切主失败 sn=${state.sn} deviceId=${state.deviceId}", e)
                                    // Shows the text requestFailureTextOrNull derives from the
                                    // exception, resolved with the context. When it yields null,
                                    // the generic validation-failed message is shown instead.
                                    CoreProminentNoticeManager.showError(
                                        requestFailureTextOrNull(e)?.resolve(context)
                                            ?: context.getString(R.string.core_master_switch_validation_failed),
                                    )
                                } finally {
                                    // Runs on success, failure and cancellation alike, so the
                                    // button is always re-enabled.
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
    // The captured token fixes which shop the switch belongs to. It is checked again before the
    // LAN switch and is also used for the completion log.
    val token = ShopDataScope.captureToken()
    // Records how far the switch got, which decides the fallback failure message. "validate"
    // covers lookup and checks, and "lan_switch" covers the switch call.
    var stage = "validate"
    try {
        // Already-wrapped CoreOperationException errors from this lookup pass through unchanged,
        // because of the rethrow rule below.
        val target = SettingShopDeviceRepository.requireOnlineRuntimeDevice(state, token)
        // When the UI state has a deviceId, the runtime device must have the same one. With a null
        // deviceId, whichever device the lookup returns is accepted. A mismatch throws
        // IllegalStateException and is reported as a validation failure.
        check(state.deviceId == null || target.deviceId == state.deviceId)
        // Runs after the remote lookup and before anything changes, so a shop switch during
        // validation stops the operation.
        ShopDataScope.requireUnchanged(token)
        // Set just before the switch call, so any error from here on maps to the LAN failure
        // message.
        stage = "lan_switch"
        val result = OrderSyncBridge.switchMasterDevice(target.sn)
        // Both conditions are required. For example, isAllSuccess true with successSns lacking the
        // target serial still fails.
        check(result.isAllSuccess && result.successSns.contains(target.sn)) { "同步主机切换失败" }
        CoreLogger.i("DeviceMasterSwitch", "切主完成 shopId=${token.shopId} sn=${target.sn} deviceId=${target.deviceId}")
    } catch (error: Exception) {
        // Cancellation and existing operation errors are rethrown as they are. Anything else is
        // wrapped with a message chosen by stage, and the original exception is kept as the cause.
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

/**
 * Lets the user show all table areas or only chosen ones. It opens with cached data when the cache
 * matches the current shop, then loads fresh data on the IO dispatcher. Saving is delegated to
 * onSaved, and dismissal is blocked once saving starts.
 */
@Composable
fun TableDisplayAreaDialog(
    onDismiss: () -> Unit,
    onSaved: (TableDisplayAreaSettings) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no keys, so this cache read runs once each time the dialog enters composition.
    val initialData = remember {
        // Settings only count when they were cached for the shop that is currently open.
        val settings = ShopDataScope.currentShopIdOrNull()
            ?.let { shopId ->
                TableDisplayAreaSettingsStore.cachedSettings
                    ?.takeIf { TableDisplayAreaSettingsStore.cachedShopId == shopId }
            }
        // The desk snapshot is used only when isFreshFor accepts the current shop id and order
        // revision.
        val cache = ShopDataScope.currentShopIdOrNull()?.let { shopId ->
            DeskInfoUtil.cachedDeskSnapshot
                ?.takeIf { snapshot -> snapshot.isFreshFor(shopId, OrderSyncBridge.orderRevision.get()) }
                ?.cache
        }
        // Both parts must come from the cache, otherwise the dialog starts with no data.
        if (settings == null || cache == null) {
            null
        } else {
            TableDisplayAreaDialogData(
                areas = cache.areas.filter { area -> area.id > 0L },
                settings = settings,
            )
        }
    }
    // Re-created only when the context changes.
    val dialogLoader = remember(context) {
        tableDisplayAreaDialogDataProducer(context)
    }
    // Starts with the cached data, possibly null, and is replaced once by the loaded data. Because
    // the body keys its edit states on dialogData, any selection made before loading finishes is
    // reset when the loaded data arrives.
    val dialogData by produceState(
        initialValue = initialData,
    ) {
        value = dialogLoader()
    }
    // Not reset anywhere shown here. Once a save starts, dismissing stays blocked and saving stays
    // disabled while the dialog is in composition.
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
        // The desk area load blocks, so it runs inside the IO dispatcher rather than on the
        // caller's thread.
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
    // No data yet gives an empty stored selection, so the dialog opens in "all areas" mode.
    val savedIds = dialogData?.settings?.selectedAreaIds.orEmpty()
    // Both states start again from the stored settings whenever new data arrives.
    val showAllAreas = remember(dialogData) { mutableStateOf(savedIds.isEmpty()) }
    val selectedAreaIdsState = remember(dialogData) {
        mutableStateOf(savedIds)
    }
    // The areas list is cast to List<DeskAreaEntity>, and a null list becomes empty.
    @Suppress("UNCHECKED_CAST")
    val areas = (dialogData?.areas as List<DeskAreaEntity>?).orEmpty()
    // Stored ids of areas that no longer exist do not count as a selection.
    val selectedAreaIds = LinkedHashSet(selectedAreaIdsState.value.filter { id -> areas.any { it.id == id } })
    // The error appears only in "selected areas" mode, once data exists and no existing area is
    // chosen.
    val showSelectionError = !showAllAreas.value && dialogData != null && selectedAreaIds.isEmpty()
    // Saving needs loaded data, no save running, and no selection error.
    val saveDisabled = dialogData == null || isSaving.value || showSelectionError
    // The value returned by TableDisplayAreaDialogKtExternalSyntheticLambda3 is invoked at once
    // with the trailing () call. The trailing lambda is the save callback and receives the chosen
    // "show all" flag.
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
        // "Show all" is stored as an empty set; otherwise only the selected ids that still exist
        // are stored. For example, showAll false with {3} stores {3}.
        onSaved(
            TableDisplayAreaSettings(
                if (showAll) emptySet() else selectedAreaIds.toSet(),
            ),
        )
    }()
}

