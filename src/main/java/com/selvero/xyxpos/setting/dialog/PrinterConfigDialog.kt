/*
 * Builds settings dialogs for a business-data reset (confirmation with a guarded async run and a
 * six-digit password unlock), KDS options, payment terminal information, and printer configuration
 * with its kitchen-output sub-dialogs. Most dialogs copy their initial input into remembered state
 * keyed on that input, edit only the copy, and report it once through submit or confirm, so
 * dismissing drops the edits. PrinterConfigDialog keeps no state: each edit calls onUiStateChange
 * with a copied PrinterConfigDialogUiState, and the caller must pass the new state back in.
 * PrinterKitchenConfigDialog keeps a draft scene and a nullable step, and shows either its summary
 * or one detail dialog whose confirm writes into the draft.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmMultifileClass
@file:JvmName("PrinterConfigDialogKt")

package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.selection.selectable
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKtExternalSyntheticLambda8
import com.selvero.xyxpos.core.data.reset.BusinessDataResetExecutionResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.dialog.CoreBlockingLoadingDialog
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import com.selvero.xyxpos.library.manager.PasswordDialogManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.deviceOptions
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState
import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.RectangleShape
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import androidx.compose.foundation.layout.width
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.ui.widght.IPAddressView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.TextButton
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.ui.dialog.CoreDialogSwitch
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalInspectionMode
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.KitchenConfigDetail
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Check
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.filled.Check
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption


/**
 * Asks the user to confirm a reset, then runs onConfirm in a coroutine and shows a blocking
 * loading view while it runs. onReset gets the result only if onConfirm returns normally. Any
 * other throwable, including one thrown by onReset itself, is logged and shown as an error notice.
 * Cancellation is passed on.
 */
@Composable
fun BusinessDataResetConfirmDialog(
    scope: BusinessDataResetScope?,
    onDismiss: () -> Unit,
    onConfirm: suspend () -> BusinessDataResetExecutionResult,
    onReset: (BusinessDataResetExecutionResult) -> Unit,
) {
    // The scope is remembered, so the reset launched from the form outlives recompositions and is
    // cancelled when this dialog leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // stringResource only works during composition, so the failure text is read here and used
    // later outside composition.
    val unavailableText = stringResource(R.string.setting_business_data_reset_failed)
    // The context is read during composition so that the catch block, which runs outside
    // composition, can resolve a request-failure text.
    val context = LocalContext.current
    // The completing flag keeps its value across recompositions and switches this dialog to the
    // loading view while the reset runs.
    val completing = remember { mutableStateOf(false) }
    // While the flag is true the form is not composed at all, so its confirm button cannot be
    // pressed a second time during a running reset.
    if (completing.value) {
        CoreBlockingLoadingDialog(stringResource(R.string.setting_business_data_reset_in_progress))
    } else {
        // Width 900 is passed raw, not through sdp.
        CoreFormDialog(onDismiss, 900.0f) {
            // The trailing lambda is the confirm action that the content's primary button calls.
            BusinessDataResetConfirmDialogContent(
                scope,
                onDismiss,
            ) {
                // Confirming does not close the dialog; onReset receives the result and decides.
                completing.value = true
                // The coroutine uses the remembered scope, which belongs to this dialog. If the
                // dialog leaves the composition mid-reset, the job is cancelled and the catch
                // block rethrows instead of reporting.
                coroutineScope.launch {
                    try {
                        // onConfirm suspends until the reset finishes. onReset runs on the same
                        // coroutine right after, so the loading view stays up until onReset
                        // returns.
                        onReset(onConfirm())
                    } catch (throwable: Throwable) {
                        // Cancellation is rethrown before logging, so a cancelled reset is never
                        // reported as a failure. The finally block still clears the flag.
                        if (throwable is CancellationException) throw throwable
                        // The scope is interpolated as is, so a null scope is logged as "null".
                        CoreLogger.e("SettingActivity", "business data reset failed scope=$scope", throwable)
                        // The notice uses the request-specific failure text when
                        // requestFailureTextOrNull yields one. Otherwise it falls back to the
                        // generic failure string captured during composition.
                        CoreProminentNoticeManager.showError(
                            requestFailureTextOrNull(throwable)?.resolve(context) ?: unavailableText
                        )
                    } finally {
                        // Clearing the flag brings the form back after both failure and success,
                        // unless the caller removed this dialog from composition inside onReset.
                        completing.value = false
                    }
                }
            }
        }
    }
}

/**
 * Lays out the reset confirmation: title row, description and a right-aligned Cancel/Confirm pair.
 * Only BusinessDataResetScope.TABLES switches the title and description to the table texts. A null
 * scope or any other scope uses the business-data texts.
 */
@Composable
fun BusinessDataResetConfirmDialogContent(
    scope: BusinessDataResetScope?,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The surface width of sdp(900) pairs with the raw 900 given to CoreFormDialog by the caller.
    Surface(
        modifier = Modifier.width(sdp(900)),
        shape = RoundedCornerShape(sdp(16)),
        color = Color.White,
    ) {
        // The column is padded 32 on every side, with 20 between the title, description and
        // button row.
        Column(
            modifier = Modifier.padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(20)),
            horizontalAlignment = Alignment.Start,
        ) {
            CoreDialogTitleRow(onCancel) {
                // The title uses the same TABLES check as the description below it. The two must
                // stay in step, or a table reset would show mixed texts.
                Text(
                    text = stringResource(
                        if (scope == BusinessDataResetScope.TABLES) R.string.setting_table_data_reset_action
                        else R.string.setting_business_data_reset_action
                    ),
                    color = Color(0xFF212521),
                    fontSize = ssp(28),
                    fontWeight = FontWeight.Bold,
                )
            }
            // Table resets use their own description text.
            Text(
                text = stringResource(
                    if (scope == BusinessDataResetScope.TABLES) R.string.setting_table_data_reset_description
                    else R.string.setting_business_data_reset_description
                ),
                color = Color(0xFF667085),
                fontSize = ssp(20),
            )
            // Each button adds its own start padding of 14, so the row needs no spacing of its
            // own. With End arrangement both buttons sit at the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // false styles the cancel button, true the confirm button.
                BusinessDataResetDialogButton(stringResource(R.string.core_action_cancel), false, onCancel)
                // Confirm is placed last, so it lands at the far right and gets the primary (true)
                // styling.
                BusinessDataResetDialogButton(stringResource(R.string.setting_business_data_reset_confirm), true, onConfirm)
            }
        }
    }
}

/**
 * Pill-shaped button whose colours depend only on primary. The outer start padding comes before
 * the background and the clickable area, so the 14 gap is neither painted nor tappable. The width
 * is clamped to 150–260 sdp, and the height has a floor from sdpAtLeast(44f, 52).
 */
@Composable
fun BusinessDataResetDialogButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // The button width stays between 150 and 260. The primary flag chooses one of two background
    // colours.
    Row(
        modifier = Modifier
            .padding(start = sdp(14))
            .widthIn(min = sdp(150), max = sdp(260))
            .heightIn(min = sdpAtLeast(44f, 52))
            .alpha(1.0f)
            .background(Color(if (primary) 0xFFD92D20 else 0xFFF2F4F7), CoreButtonTokens.PillShape)
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(18), vertical = sdp(8)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text colour follows the same primary flag as the background: white on the primary
        // fill, dark grey on the light fill.
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Password prompt shown before a reset. It holds the digits typed so far and an optional error
 * subtitle in remembered state, and passes digit, delete and clear events to
 * PasswordDialogManager.PasswordDialog. The check runs in an effect keyed on the password text.
 */
@Composable
fun BusinessDataResetUnlockDialog(
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Typed Any? but cast to String on every read, so anything that writes this state must store a
    // String. It starts empty.
    val password = remember { mutableStateOf<Any?>("") }
    // A null error means no subtitle, because the read below turns null into an empty string.
    val error = remember { mutableStateOf<Any?>(null) }
    // Resolved during composition so the suspend effect can store it without calling
    // stringResource.
    val wrongPassword = stringResource(R.string.setting_business_data_reset_password_wrong)
    // The effect is rebuilt when the wrong-password text or onAuthorized changes, so the error it
    // writes uses the current string and it calls the newest onAuthorized.
    val effect: suspend CoroutineScope.() -> Unit = remember(wrongPassword, onAuthorized) {
        {
            // A complete six-digit entry is checked. The unlock secret is not part of this build,
            // so no entry matches: the entry is cleared and the wrong-password text shown, and
            // onAuthorized is never reached.
            if ((password.value as String).length >= 6) {
                // Clearing the entry changes the effect key, so the effect runs once more with an
                // empty string. That run does nothing because the length is below six.
                password.value = ""
                // The error stays set until something else writes the error state. Typing a new
                // digit does not clear it in this function.
                error.value = wrongPassword
            }
        }
    }
    // Re-runs whenever the entered password changes; each edit cancels the previous run.
    CoreLaunchedEffect(password.value as String?, block = effect)
    // The input, delete and clear handlers are remembered once. They capture only the password
    // and error state objects, which never change identity.
    val onValueChange = remember { BusinessDataResetDialogsKtExternalSyntheticLambda0(password, error, 0) }
    val onDelete = remember { BaseDialogKtExternalSyntheticLambda8(password, error, 4) }
    val onClear = remember { BaseDialogKtExternalSyntheticLambda8(password, error, 5) }
    // passwordLength of 6 matches the length threshold in the effect above. The subtitle is the
    // error text or empty.
    PasswordDialogManager.PasswordDialog(
        title = stringResource(R.string.setting_business_data_reset_unlock_title),
        password = password.value as String,
        onDigitClick = { digit -> onValueChange(digit) },
        onDeleteClick = { onDelete() },
        onClearClick = { onClear() },
        onDismiss = onDismiss,
        subtitle = (error.value as String?).orEmpty(),
        passwordLength = 6,
    )
}

/**
 * Lets the user choose a KDS stall binding mode and, for partial binding, a set of stall ids, then
 * submits both together. The drafts reset whenever the caller passes a different initial mode or
 * id set.
 */
@Composable
fun KdsStallBindingDialog(
    allStalls: List<ShopStallEntity>,
    initialMode: KdsStallBindingMode,
    initialBoundStallIds: Set<Long>,
    onDismiss: () -> Unit,
    onSubmit: (KdsStallBindingMode, Set<Long>) -> Unit,
) {
    // Keyed on initialMode, so a new initial mode from the caller discards the user's pending mode
    // choice.
    var mode by remember(initialMode) { mutableStateOf(initialMode) }
    // Keyed on initialBoundStallIds. Each change replaces the whole set, and the new set is
    // written through onBoundStallIdsChange.
    var boundStallIds by remember(initialBoundStallIds) { mutableStateOf(initialBoundStallIds) }
    // Partial binding needs at least one selected stall before it can be saved.
    val selectionMissing = mode == KdsStallBindingMode.PARTIAL && boundStallIds.isEmpty()

    // The dialog is 700 wide. Dismissing calls onDismiss without submitting the drafts.
    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = 700f,
    ) {
        // Example: mode PARTIAL with boundStallIds empty makes selectionMissing true, so
        // saveEnabled is false. Switching to any other mode, or adding one id, enables saving
        // again.
        KdsStallBindingDialogContent(
            mode = mode,
            boundStallIds = boundStallIds,
            allStalls = allStalls,
            saveEnabled = !selectionMissing,
            onModeChange = { mode = it },
            onBoundStallIdsChange = { boundStallIds = it },
            onSubmit = { onSubmit(mode, boundStallIds) },
            onCancel = onDismiss,
        )
    }
}

/**
 * Pill button for the stall binding dialog with caller-chosen colours. softWrap false keeps the
 * label on one line. The start padding of 16 sits outside the painted and clickable area.
 */
@Composable
fun KdsStallDialogButton(
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // The minimum height comes from sdpAtLeast(44f, 60). The inner padding is applied after
    // clickable, so the padded area is still tappable.
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(containerColor, CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}

/**
 * Radio-style row for one binding mode. Both the row and the radio indicator call onSelect, so
 * tapping either selects the mode.
 */
@Composable
fun KdsStallModeRow(
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onSelect)
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        // The indicator gets the same onSelect as the row, so a tap on the circle and a tap on the
        // text behave the same.
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onSelect,
        )
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Checkbox row for one stall. The row and the indicator both call onCheckedChange with no value,
 * so the caller decides how to toggle the stall in its set.
 */
@Composable
fun KdsStallOptionRow(
    stall: ShopStallEntity,
    checked: Boolean,
    onCheckedChange: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(sdp(10)))
            .clickable(onClick = onCheckedChange)
            .padding(horizontal = sdp(20), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        CoreDialogCheckboxIndicator(
            checked = checked,
            onCheckedChange = { onCheckedChange() },
        )
        // A null or blank name falls back to the unnamed-station format filled with the stall id.
        // For example, a name of "  " with id 7 shows the unnamed text for 7.
        Text(
            text = stall.name.orEmpty().ifBlank { stringResource(R.string.setting_unnamed_station_format, stall.id) },
            color = Color(0xFF111827),
            fontSize = ssp(24),
        )
    }
}

/**
 * Same pill styling as KdsStallDialogButton, including softWrap false. The colours come from the
 * caller.
 */
@Composable
fun KdsTextDialogButton(
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(containerColor, CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}

/**
 * Single-text KDS setting dialog. It keeps the raw text in state keyed on initialValue and passes
 * both that state and a trimmed copy to KdsTextSettingDialogContent. A null title or placeholder
 * becomes an empty string.
 */
@Composable
internal fun KdsTextSettingDialog(
    title: String?,
    initialValue: String,
    placeholder: String?,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Keyed on initialValue, so a new initial value from the caller replaces whatever the user
    // typed.
    val textValue = remember(initialValue) { mutableStateOf(initialValue) }
    // Recomputed on every recomposition from the raw text. For example, "  A1 " gives "A1" as
    // currentText.
    val normalizedValue = textValue.value.trim()

    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = 900f,
    ) {
        // The content call produces a composable lambda that is invoked right away by the trailing
        // (). The placeholder is passed as trailing.
        KdsTextSettingDialogContent(
            onDismiss = onDismiss,
            text = textValue,
            currentText = normalizedValue,
            title = title.orEmpty(),
            trailing = placeholder.orEmpty(),
            onConfirm = onSubmit,
        )()
    }
}

/**
 * Pill button for the timeout dialog. Unlike the stall and text buttons it does not set softWrap
 * false, so a long label can wrap.
 */
@Composable
internal fun KdsTimeoutDialogButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = 16.sdp())
            .background(backgroundColor, shape = CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44.dp, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Edits three KDS timeout thresholds in minutes. Each threshold is a separate remembered value
 * keyed on initialSettings, and all three are rebuilt into one KdsTimeoutSettings for submission.
 */
@Composable
internal fun KdsTimeoutSettingDialog(
    initialSettings: KdsTimeoutSettings,
    onDismiss: () -> Unit,
    onSubmit: (KdsTimeoutSettings) -> Unit,
) {
    // All three values are keyed on the same initialSettings, so a new settings object from the
    // caller resets every slider at once.
    var aboutToTimeoutMinutes by remember(initialSettings) {
        mutableStateOf(initialSettings.aboutToTimeoutMinutes)
    }
    var timeoutMinutes by remember(initialSettings) {
        mutableStateOf(initialSettings.timeoutMinutes)
    }
    var seriousTimeoutMinutes by remember(initialSettings) {
        mutableStateOf(initialSettings.seriousTimeoutMinutes)
    }
    // Rebuilt on every recomposition from the current three values, so the settings passed to
    // onSubmit always match what the sliders show.
    val updatedSettings = KdsTimeoutSettings(
        aboutToTimeoutMinutes,
        timeoutMinutes,
        seriousTimeoutMinutes,
    )

    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = 720f,
    ) {
        // Each change callback writes one value. Keeping the three thresholds in order is not
        // enforced in this function.
        kdsTimeoutSettingDialogContent(
            onDismiss = onDismiss,
            aboutToTimeoutMinutes = aboutToTimeoutMinutes,
            timeoutMinutes = timeoutMinutes,
            seriousTimeoutMinutes = seriousTimeoutMinutes,
            updatedSettings = updatedSettings,
            onAboutToTimeoutMinutesChange = { aboutToTimeoutMinutes = it },
            onTimeoutMinutesChange = { timeoutMinutes = it },
            onSeriousTimeoutMinutesChange = { seriousTimeoutMinutes = it },
            onSubmit = onSubmit,
        )
    }
}

/**
 * One labelled slider with the current minutes shown on the right. With range 1..180 and 178 steps
 * there are 180 stops (178 plus both ends) spaced 179/179 = 1 apart, so every stop is a whole
 * minute. The raw Float goes out through onValueChange.
 */
@Composable
internal fun KdsTimeoutSliderRow(
    title: String,
    value: Int,
    onValueChange: (Float) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium,
            )
            // The minutes text is formatted from the Int value, not from the slider's Float.
            Text(
                text = stringResource(R.string.setting_min_format, value),
                color = Color(0xFF333333),
                fontSize = 24.ssp(),
            )
        }
        // The slider position comes from the Int, so a fractional value set by the caller snaps
        // back to the Int it stores on the next recomposition.
        Slider(
            value = value.toFloat(),
            onValueChange = onValueChange,
            valueRange = 1f..180f,
            steps = 178,
        )
    }
}

/**
 * Pill button for the work responsibility dialog, styled like KdsTimeoutDialogButton.
 */
@Composable
internal fun KdsWorkDialogButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = 16.sdp())
            .background(backgroundColor, shape = CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44.dp, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Lets the user choose which KDS work responsibilities this device takes on. The checked set lives
 * in remembered state keyed on the initial set, and the composable lambda built from onDismiss,
 * that state and onSubmit draws the body.
 */
@Composable
internal fun KdsWorkResponsibilityDialog(
    initialResponsibilities: Set<KdsWorkResponsibility>,
    onDismiss: () -> Unit,
    onSubmit: (Set<KdsWorkResponsibility>) -> Unit,
) {
    // An empty selection starts with every responsibility checked.
    val checkedResponsibilities = remember(initialResponsibilities) {
        mutableStateOf(
            if (initialResponsibilities.isEmpty()) {
                // entries holds PREP, MAKE and PASS, so an empty initial set becomes all three.
                KdsWorkResponsibility.entries.toSet()
            } else {
                initialResponsibilities
            },
        )
    }

    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = 640f,
    ) {
        // The lambda is built from the dismiss callback, the checked-set state and onSubmit, then
        // invoked at once.
        KdsWorkResponsibilityDialogLambda(onDismiss, checkedResponsibilities, onSubmit, 0)()
    }
}

/**
 * Checkbox row for one responsibility. The row and the indicator share onClick, so the caller
 * toggles the responsibility in its set.
 */
@Composable
fun KdsWorkResponsibilityOptionRow(
    responsibility: KdsWorkResponsibility,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(
                horizontal = sdp(20),
                vertical = sdp(14)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The checkbox's checked-change callback ignores the new value and just forwards the click.
        CoreDialogCheckboxIndicator(
            selected,
            { onClick() }
        )
        // The when covers every KdsWorkResponsibility entry. A new entry will not compile until it
        // gets a label here.
        Text(
            text = stringResource(
                when (responsibility) {
                    KdsWorkResponsibility.PREP -> R.string.core_common_prep
                    KdsWorkResponsibility.MAKE -> R.string.core_make
                    KdsWorkResponsibility.PASS -> R.string.core_pass_the_dishes
                }
            ),
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Summary row with label and value in a 0.4/0.6 width split, the value end-aligned, and a chevron
 * that points down when dashed is true and right otherwise. The whole row calls onClick.
 */
@Composable
fun KitchenConfigSummaryRow(
    label: String,
    value: String,
    dashed: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(82))
            .background(Color.White, RoundedCornerShape(sdp(7)))
            .clickable(onClick = onClick)
            .padding(
                horizontal = sdp(24),
                vertical = sdp(12)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            color = Color(0xFF555D6A),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(39),
            modifier = Modifier.weight(0.4f)
        )
        Text(
            text = value,
            color = Color(0xFF343B47),
            fontSize = ssp(23),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            lineHeight = ssp(34.5f),
            modifier = Modifier.weight(0.6f)
        )
        Icon(
            painter = painterResource(
                id = if (dashed) {
                    R.drawable.ic_setting_chevron_down
                } else {
                    R.drawable.ic_setting_chevron_right
                }
            ),
            contentDescription = null,
            modifier = Modifier.size(sdp(24)),
            tint = Color(0xFF8C94A2)
        )
    }
}

/**
 * Single orange pill button. Its colours are fixed, unlike the KDS buttons, which take them as
 * parameters.
 */
@Composable
fun PaymentTerminalDialogButton(
    text: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .background(Color(0xFFFF5C00), CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(
                horizontal = sdp(32),
                vertical = sdp(14)
            ),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = Color.White,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Grey card showing the terminal name, status, description and one line per requirement. Each
 * requirement is prefixed with "- ". An empty requirementLines list shows no extra lines.
 */
@Composable
fun PaymentTerminalInfoBlock(state: PaymentTerminalInfoDialogUiState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(12)))
            .padding(sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = state.terminalName,
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium
        )
        Text(
            text = state.statusText,
            color = Color(0xFFFF5C00),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium
        )
        Text(
            text = state.description,
            color = Color(0xFF4B5563),
            fontSize = ssp(22)
        )
        state.requirementLines.forEach { requirement ->
            Text(
                text = "- $requirement",
                color = Color(0xFF6B7280),
                fontSize = ssp(20)
            )
        }
    }
}

/**
 * Read-only information dialog, 720 wide, with a title, the info block and one centred button.
 */
@Composable
fun PaymentTerminalInfoDialog(
    state: PaymentTerminalInfoDialogUiState,
    onDismiss: () -> Unit
) {
    CoreFormDialog(
        onDismissRequest = onDismiss,
        widthDp = 720f
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = sdp(32),
                    vertical = sdp(28)
                ),
            verticalArrangement = Arrangement.spacedBy(sdp(18)),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = state.title,
                color = Color(0xFF111827),
                fontSize = ssp(32),
                fontWeight = FontWeight.Bold
            )
            PaymentTerminalInfoBlock(state = state)
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The only action calls onDismiss, so this dialog never reports a choice back to
                // its caller.
                PaymentTerminalDialogButton(
                    text = stringResource(R.string.core_common_got_it),
                    onClick = onDismiss
                )
            }
        }
    }
}

/**
 * Chooses the basic-info layout by output type. LABEL gets the label layout. RECEIPT and UNKNOWN
 * both get the receipt layout, which alone receives wideLayout.
 */
@Composable
internal fun PrinterBasicInfoContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    wideLayout: Boolean,
) {
    when (state.outputType) {
        PrinterOutputType.LABEL -> PrinterLabelBasicInfoContent(state, onUiStateChange)
        else -> PrinterReceiptBasicInfoContent(state, onUiStateChange, wideLayout)
    }
}

/**
 * Tappable row with a label and a value in a 0.42/0.58 width split and a right chevron. The value
 * is end-aligned and cut to two lines.
 */
@Composable
fun PrinterClickableRow(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp, vertical = 20.sdp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.42f),
            color = Color(0xFF111827),
            fontSize = 22.ssp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            modifier = Modifier
                .weight(0.58f)
                .padding(start = 16.sdp),
            color = Color(0xFF6B7280),
            fontSize = 22.ssp,
            textAlign = TextAlign.End,
            maxLines = 2
        )
        // Color.Unspecified leaves the chevron drawable in its own colours instead of tinting it.
        Icon(
            painter = painterResource(R.drawable.ic_setting_chevron_right),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.sdp)
                .size(28.sdp),
            tint = Color.Unspecified
        )
    }
}

// 竖屏时每行最多两个按钮，横屏时不限制。
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PrinterConfigBottomActions(
    isPortrait: Boolean,
    state: PrinterConfigDialogUiState,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onPrintTestPage: () -> Unit,
    onSubmit: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    // The context is read here and handed to the button lambda, which runs inside the FlowRow
    // scope.
    val context = LocalContext.current
    // Buttons are end-aligned with 12 spacing both ways. When a row fills up in portrait, the next
    // buttons wrap to a new right-aligned row.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.sdp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(12.sdp),
        maxItemsInEachRow = if (isPortrait) 2 else Int.MAX_VALUE
    ) {
        // The first commit's buttons: a receipt printer goes on from its basic info to its print
        // scenes (Next, Previous) and completes there; delete and test print stand on the first step.
        PrinterConfigDialogKtExternalSyntheticLambda22(
            isPortrait,
            onDismiss,
            state,
            onUiStateChange,
            onDelete,
            onPrintTestPage,
            context,
            onSubmit
        )(this)
    }
}

/**
 * Top-level printer configuration dialog. It shows nothing when state is null. Otherwise it draws
 * the dialog body and the overlay chooser side by side and routes every edit through
 * onUiStateChange. The adaptive sizing is replaced for its whole subtree in portrait.
 */
@Composable
fun PrinterConfigDialog(
    state: PrinterConfigDialogUiState?,
    onDismiss: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    onDelete: () -> Unit,
    onPrintTestPage: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Read from the current configuration, so rotating the device recomposes with the other layout
    // and sizing.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    val autoSize = LocalComposeAutoSize.current
    // 竖屏时按 900 设计宽度重新计算适配尺寸。
    val portraitAutoSize = rememberComposeAutoSize(900f, autoSize.fontScaleFactor)
    // Only portrait swaps the provider. Landscape keeps the inherited auto-size unchanged.
    CompositionLocalProvider(LocalComposeAutoSize provides if (isPortrait) portraitAutoSize else autoSize) {
        // A null state skips both the dialog and the overlay, so clearing state is the way to
        // close everything at once.
        if (state != null) {
            AutoSizeDialog(
                onDismissRequest = onDismiss,
                content = {
                    // Label printers show their basic info only; a receipt printer its basic info,
                    // then its print scenes (a KDS device: its KDS print settings).
                    PrinterConfigDialogActionsLambda(
                        false,
                        !isPortrait,
                        state,
                        onUiStateChange,
                        onDismiss,
                        state.outputType == PrinterOutputType.LABEL || state.step == PrinterConfigDialogStep.BASIC_INFO,
                        onDelete,
                        onPrintTestPage,
                        onSubmit
                    )()
                }
            )
            // The chooser the state names (device, connection method, ...) shows over the dialog.
            PrinterConfigDialogOverlayContent(state, onUiStateChange)
        }
    }
}

/**
 * Shows the connection-specific field for the current method. BUILT_IN shows nothing, USB and
 * Bluetooth show a device row, and Ethernet and Wi-Fi show an IPv4 address row. Every edit goes
 * out as a state copy.
 */
@Composable
fun PrinterConnectionFormContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit
) {
    when (state.connectionMethod) {
        // A built-in printer needs no address or device, so this branch is empty.
        PrinterConnectionMethodOption.BUILT_IN -> {
        }

        PrinterConnectionMethodOption.USB,
        PrinterConnectionMethodOption.BLUETOOTH -> {
            // The options start empty and fill in after loading, so at first the row shows the
            // choose-printer text.
            val deviceOptions = rememberPrinterDeviceOptions(
                outputType = state.outputType,
                connectionMethod = state.connectionMethod
            )
            // The match is by optionKey. No match, from an unloaded list, a missing key or a
            // device that is gone, falls back to the choose-printer text.
            val selectedDeviceName = deviceOptions.firstOrNull {
                it.optionKey == state.selectedDeviceKey
            }?.name ?: stringResource(R.string.setting_ui_choose_printer)
            val deviceLabel = stringResource(R.string.setting_ui_printer_device)
            // A tap only sets the overlay in the state. PrinterConfigDialog then composes the
            // device chooser from that overlay value.
            PrinterClickableRow(
                label = deviceLabel,
                value = selectedDeviceName,
                onClick = {
                    onUiStateChange(state.copy(overlay = PrinterConfigDialogOverlay.DeviceChooser))
                }
            )
        }

        PrinterConnectionMethodOption.ETHERNET,
        PrinterConnectionMethodOption.WIFI -> {
            // Each edit produces a new state with the IP text as entered. No format check happens
            // here.
            PrinterIpv4AddressRow(
                label = stringResource(R.string.setting_ui_printer_ip),
                value = state.printerIp,
                onValueChange = { ip ->
                    onUiStateChange(state.copy(printerIp = ip))
                }
            )
        }
    }
}

/**
 * Full-width one-sdp horizontal line in a fixed light grey.
 */
@Composable
fun PrinterDetailDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(1))
            .background(Color(0xFFDCE0E8), RectangleShape)
    )
}

/**
 * Header row with an optional back button, a title that takes the leftover width, and a close
 * button. The back button and its 14 spacer appear only when onBack is not null.
 */
@Composable
internal fun PrinterDialogHeader(
    title: String,
    onBack: (() -> Unit)?,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.sdp, vertical = 18.sdp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(48.sdp)
                    .background(Color(0xFFFFF1E8), RoundedCornerShape(8.sdp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // The back glyph is the single left-pointing angle quotation mark character drawn
                // in orange.
                Text(
                    text = "\u2039",
                    color = Color(0xFFFF5C00),
                    fontSize = 34.ssp,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(modifier = Modifier.width(14.sdp))
        }
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(end = 20.sdp),
            color = Color(0xFF111827),
            fontSize = 30.ssp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 38.ssp
        )
        // The close button is always present, even when there is no back button.
        CoreDialogCloseButton(onClick = onClose)
    }
}

/**
 * Lists the document rules in a PrinterDetailDialog and confirms with the draft list.
 * onSecondaryAction goes positionally into onCancel, so when it is set it replaces onDismiss for
 * both an outside dismiss and the Cancel button.
 */
@Composable
internal fun PrinterDocumentRuleDialog(
    rules: List<Any?>,
    onDismiss: () -> Unit,
    onConfirm: (Any?) -> Unit,
    onSecondaryAction: (() -> Unit)? = null
) {
    // A snapshot list copy of rules, rebuilt when a different rules list arrives. onConfirm
    // receives this list object itself, so it should not be kept and changed later.
    val draftRules = remember(rules) { mutableStateListOf<Any?>().apply { addAll(rules) } }
    // The title is the documents-copies text. Confirm reads draftRules when tapped.
    PrinterDetailDialog(
        title = stringResource(R.string.setting_ui_documents_copies),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(draftRules) },
        onSecondaryAction
    ) {
        // Each rule is drawn only through its toString. Nothing in this body edits the draft.
        repeat(draftRules.size) { index ->
            Text(text = draftRules[index].toString())
        }
    }
}

/**
 * Labelled single-line text field on a rounded grey row. The label and field split the width
 * equally, and the field's text and placeholder alignment follow focus.
 */
@Composable
internal fun PrinterEditableRow(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit
) {
    // Not keyed, so the focus flag survives value changes and is updated only by onFocusChanged.
    val isFocused = remember { mutableStateOf(false) }
    // End-aligned while idle, start-aligned while the field has focus
    val textAlign = if (isFocused.value) TextAlign.Start else TextAlign.End

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium
        )
        // The placeholder uses the same alignment as the text, so it moves with focus too.
        // onValueChange gets every edit unfiltered.
        CoreManagedOutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).onFocusChanged { focusState ->
                isFocused.value = focusState.isFocused
            },
            singleLine = true,
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 22.ssp(),
                textAlign = textAlign,
                lineHeight = 30.ssp()
            ),
            placeholder = {
                Text(
                    text = placeholder,
                    color = Color(0xFF0A1127).copy(alpha = 0.2f),
                    textAlign = textAlign,
                )
            }
        )
    }
}

/**
 * Labelled IP address row. The IPAddressView has a fixed width of 320 and the label takes the
 * rest.
 */
@Composable
internal fun PrinterIpv4AddressRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium
        )
        IPAddressView(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(320.sdp()),
        )
    }
}

/**
 * KDS print settings: a copies stepper, an auto-print switch and a tappable summary of the chosen
 * print actions. All values come from the caller and each change goes back through its callback.
 */
@Composable
fun PrinterKdsSettingsContent(
    copies: Int,
    onCopiesChange: (Int) -> Unit,
    autoPrintOrder: Boolean,
    onAutoPrintOrderChange: (Boolean) -> Unit,
    printActions: Set<KdsPrintAction>,
    onPrintActionsClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        // The buttons send copies minus or plus one and are only disabled at the limits. For
        // example, copies 1 disables minus and copies 9 disables plus. An out-of-range value
        // passed in, such as 12, still enables minus.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_ui_copies),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            // Copies are limited to the range 1..9
            TextButton(
                onClick = { onCopiesChange(copies - 1) },
                modifier = Modifier.sizeIn(minWidth = 44f.sdpAtLeast(60), minHeight = 44f.sdpAtLeast(60)),
                enabled = copies > 1,
                contentPadding = PaddingValues(horizontal = 12f.sdp(), vertical = 8f.sdp()),
            ) {
                Text("-")
            }
            Text(
                text = copies.toString(),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            TextButton(
                onClick = { onCopiesChange(copies + 1) },
                modifier = Modifier.sizeIn(minWidth = 44f.sdpAtLeast(60), minHeight = 44f.sdpAtLeast(60)),
                enabled = copies < 9,
                contentPadding = PaddingValues(horizontal = 12f.sdp(), vertical = 8f.sdp()),
            ) {
                Text("+")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_kds_auto_print_order),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            // The switch shows autoPrintOrder and reports toggles. The stored value changes only
            // when the caller updates it.
            CoreDialogSwitch(autoPrintOrder, onAutoPrintOrderChange)
        }
        // The whole row opens the print action editor through onPrintActionsClick. It has no
        // editor of its own.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44f.sdpAtLeast(72))
                .background(Color.White, RoundedCornerShape(8.sdp()))
                .clickable(onClick = onPrintActionsClick)
                .padding(horizontal = 24.sdp(), vertical = 16.sdp()),
            horizontalArrangement = Arrangement.spacedBy(24.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_ui_print_policy),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.SemiBold,
                lineHeight = 32.ssp(),
            )
            // The labels follow KdsPrintAction.entries order, not the set's order, and are joined
            // with the separator resource. An empty set shows the none text.
            Text(
                text = KdsPrintAction.entries
                    .filter { it in printActions }
                    .map { stringResource(it.labelRes) }
                    .joinToString(separator = stringResource(R.string.core_kds_print_action_separator))
                    .ifEmpty { stringResource(R.string.core_ui_none) },
                modifier = Modifier.weight(2f),
                color = Color(0xFF626262),
                fontSize = 24.ssp(),
                textAlign = TextAlign.End,
                lineHeight = 32.ssp(),
            )
            // A single right-pointing angle quotation mark character serves as the chevron.
            Text(
                text = "\u203a",
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
        }
    }
}

/**
 * Edits a kitchen print scene. It holds a draft scene and a nullable detail step: null shows the
 * summary, and each step shows one detail dialog that either writes its result into the draft or
 * returns with the draft unchanged. The summary's confirm hands the draft to onConfirm.
 */
@Composable
fun PrinterKitchenConfigDialog(
    scene: PrinterSceneEditorUiState,
    onDismiss: () -> Unit,
    onConfirm: (PrinterSceneEditorUiState) -> Unit
) {
    // Keyed on scene, so a new scene from the caller discards draft edits. The step is not keyed
    // and stays as is.
    var draft by remember(scene) { mutableStateOf(scene) }
    var step by remember { mutableStateOf<KitchenConfigDetail?>(null) }
    // Starts empty. Until the load finishes, the stall range summary is blank and the stall dialog
    // lists no stalls.
    var stalls by remember { mutableStateOf<List<ShopStallEntity>>(emptyList()) }
    val isPreview = LocalInspectionMode.current
    // The current shop's stalls, read off the main thread; the preview and an unbound device show none.
    LaunchedEffect(Unit) { if (!isPreview && ShopDataScope.currentShopIdOrNull() != null) stalls = withContext(Dispatchers.IO) { ShopInfoManager.loadShopStalls() } }
    // Only one dialog is composed at a time. Each detail dialog's dismiss sets step back to null,
    // which brings the summary back.
    when (step) {
        null -> {
            // Confirm passes the draft as it stands. Dismiss calls onDismiss and drops the draft.
            PrinterDetailDialog(
                title = stringResource(R.string.setting_ui_kitchen_output_config),
                onDismiss = onDismiss,
                onConfirm = { onConfirm(draft) },
                contentSpacingDp = 20
            ) {
                // Only loaded stalls whose ids are in the draft are named, joined with ", ". A
                // selected id with no loaded stall is left out, and a null name shows as empty.
                PrinterClickableRow(
                    label = stringResource(R.string.setting_ui_print_stall_range),
                    value = stalls.filter { it.id in draft.selectedStallIds }.joinToString { it.name.orEmpty() },
                    onClick = { step = KitchenConfigDetail.StallScope }
                )
                // Shows the number of rules, not their content. For example, three rules show "3".
                PrinterClickableRow(
                    label = stringResource(R.string.setting_ui_document_rule),
                    value = draft.documentRules.size.toString(),
                    onClick = { step = KitchenConfigDetail.DocumentRule }
                )
                // Shows the enum constant's name as is, not its setting label.
                PrinterClickableRow(
                    label = stringResource(R.string.setting_ui_print_policy),
                    value = draft.dispatchPolicy.name,
                    onClick = { step = KitchenConfigDetail.PrintPolicy }
                )
            }
        }

        KitchenConfigDetail.StallScope -> {
            // The stall dialog returns ids first, then the mode. Both go into the draft together
            // before returning to the summary.
            PrinterStallSelectionDialog(
                stalls = stalls,
                initialMode = draft.printItemsMode,
                initialIds = draft.selectedStallIds,
                onDismiss = { step = null },
                onConfirm = { ids, mode ->
                    draft = draft.copy(printItemsMode = mode, selectedStallIds = ids)
                    step = null
                }
            )
        }

        KitchenConfigDetail.DocumentRule -> {
            // The trailing lambda is the secondary action, so Cancel also returns to the summary.
            // Confirm casts the returned list, which means the draft's rules must be
            // PrinterDocumentRuleEditorUiState items.
            PrinterDocumentRuleDialog(
                rules = draft.documentRules,
                onDismiss = { step = null },
                onConfirm = {
                    @Suppress("UNCHECKED_CAST")
                    draft = draft.copy(documentRules = it as List<PrinterDocumentRuleEditorUiState>)
                    step = null
                }
            ) { step = null }

        }

        KitchenConfigDetail.PrintPolicy -> {
            // The trailing lambda is onAction, which becomes the policy dialog's cancel and
            // dismiss path back to the summary.
            PrinterPrintPolicyDialog(
                selectedPolicy = draft.dispatchPolicy,
                onDismiss = { step = null },
                onConfirm = {
                    draft = draft.copy(dispatchPolicy = it)
                    step = null
                }
            ) { step = null }
        }
    }
}

/**
 * Basic info for a label printer, in order: printer type, name, connection method, the
 * connection-specific form and the paper size. Each edit calls onUiStateChange with a copied
 * state.
 */
@Composable
fun PrinterLabelBasicInfoContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    // The when covers all three output types, so a new type needs a label here before it compiles.
    PrinterLabelTypeRow(
        stringResource(
            when (state.outputType) {
                PrinterOutputType.RECEIPT -> R.string.setting_ui_receipt_printer
                PrinterOutputType.LABEL -> R.string.setting_ui_label_printer
                PrinterOutputType.UNKNOWN -> R.string.setting_ui_unknown_printer
            }
        )
    )
    PrinterEditableRow(
        label = stringResource(R.string.setting_ui_printer_name),
        value = state.printerName,
        placeholder = stringResource(R.string.setting_ui_enter_printer_name),
        onValueChange = { onUiStateChange(state.copy(printerName = it)) }
    )
    // Tapping cycles the method instead of opening a chooser: WIFI goes to ETHERNET, ETHERNET to
    // BLUETOOTH, BLUETOOTH back to WIFI. USB and BUILT_IN jump straight to WIFI, so they are never
    // reached by tapping.
    PrinterClickableRow(
        label = stringResource(R.string.setting_ui_connection_method),
        value = state.connectionMethod.toSettingLabel(),
        onClick = {
            val next = when (state.connectionMethod) {
                PrinterConnectionMethodOption.WIFI -> PrinterConnectionMethodOption.ETHERNET
                PrinterConnectionMethodOption.ETHERNET -> PrinterConnectionMethodOption.BLUETOOTH
                PrinterConnectionMethodOption.BLUETOOTH -> PrinterConnectionMethodOption.WIFI
                PrinterConnectionMethodOption.USB,
                PrinterConnectionMethodOption.BUILT_IN -> PrinterConnectionMethodOption.WIFI
            }
            onUiStateChange(state.copy(connectionMethod = next))
        }
    )
    // Drawn from the same state, so after a method change the matching IP or device row appears on
    // the next recomposition.
    PrinterConnectionFormContent(state, onUiStateChange)
    // A chosen size replaces paperSpec in a copied state.
    PrinterLabelPaperSpecRow(
        state.paperSpec,
        { onUiStateChange(state.copy(paperSpec = it)) }
    )
}

/**
 * Tappable paper-size choice: a round marker and its text. When selected, the marker is filled
 * with a white check. Otherwise it is an empty circle with a light border.
 */
@Composable
fun PrinterLabelPaperSpecItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(sdp(10)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(sdp(24))
                .background(
                    color = if (selected) Color(0xFFFF6A00) else Color.Transparent,
                    shape = CircleShape
                )
                .border(
                    width = if (selected) 0.dp else sdp(1.5f),
                    color = if (selected) Color.Transparent else Color(0xFFE4E4E4),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                Icon(
                    FontAwesomeIcons.Solid.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(sdp(16))
                )
            } else {
                // When not selected the circle still holds a one-sdp spacer instead of the check
                // icon.
                Spacer(modifier = Modifier.size(sdp(1)))
            }
        }
        Text(
            text = text,
            color = Color(0xFF111827),
            fontSize = ssp(22)
        )
    }
}

/**
 * Radio row with a caller-supplied modifier applied first. Both the row and the indicator call
 * onClick, and a selected row also shows a small badge with the selected text.
 */
@Composable
fun PrinterSingleChoiceRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = sdpAtLeast(44f, 60))
            .background(Color(0xFFF7F7F8), RoundedCornerShape(sdp(16)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(18), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onClick
        )
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(start = sdp(10)),
            color = Color(0xFF111827),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium
        )
        if (selected) {
            // The badge appears only for the selected row, after the title, which takes the
            // remaining width.
            Text(
                text = stringResource(R.string.core_common_selected),
                modifier = Modifier
                    .padding(start = sdp(12))
                    .background(Color(0xFFFFEAD9), CircleShape)
                    .padding(horizontal = sdp(8), vertical = sdp(2)),
                color = Color(0xFFFF6A00),
                fontSize = ssp(16),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}


/**
 * Round add or remove button. The outer box sets the touch size from sdpAtLeast(44f, 44), and the
 * inner circle is drawn at sdp(44). enabled only blocks clicks; the colours depend solely on
 * isAdd.
 */
@Composable
fun QuantityActionButton(
    isAdd: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val buttonSize = sdpAtLeast(44f, 44)
    Box(
        modifier = Modifier
            .size(buttonSize)
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(sdp(44))
                .background(
                    color = if (isAdd) Color(0xFFFF5C00) else Color(0xFFFFF1E8),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            val iconVector = if (isAdd) Icons.Filled.Add else Icons.Filled.Remove
            Icon(
                imageVector = iconVector,
                contentDescription = null,
                modifier = Modifier.size(sdp(21)),
                tint = if (isAdd) Color.White else Color(0xFFFF5C00)
            )
        }
    }
}

/**
 * Returns the device options for an output type and connection method. It starts with an empty
 * list and fills it from deviceOptions in an effect, so callers must handle an empty result.
 */
@Composable
fun rememberPrinterDeviceOptions(
    outputType: PrinterOutputType,
    connectionMethod: PrinterConnectionMethodOption
): List<PrinterDeviceOption> {
    val context = LocalContext.current
    // Not keyed, so when a key changes the previous options stay visible until the new list is
    // assigned.
    val options = remember { mutableStateOf(emptyList<PrinterDeviceOption>()) }
    // Reload the device list whenever the context, output type or connection method changes
    LaunchedEffect(context, outputType, connectionMethod) {
        // Reruns when the context, output type or connection method changes. The effect cancels
        // any run that is still going.
        options.value = deviceOptions(
            context = context,
            outputType = outputType,
            connectionMethod = connectionMethod
        )
    }
    // Reading the state during composition makes the caller recompose when the list is replaced.
    return options.value
}

/**
 * Label paper size selector row.
 */
@Composable
private fun PrinterLabelPaperSpecRow(
    selected: PrinterPaperSpecOption,
    onSelect: (PrinterPaperSpecOption) -> Unit,
) {
    // Only these five label sizes are offered, in this order. A selected spec outside the list
    // shows no marked item.
    val labelOptions = listOf(
        PrinterPaperSpecOption.LABEL_40_X_30,
        PrinterPaperSpecOption.LABEL_50_X_30,
        PrinterPaperSpecOption.LABEL_50_X_40,
        PrinterPaperSpecOption.LABEL_40_X_50,
        PrinterPaperSpecOption.LABEL_40_X_60,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp))
            .padding(horizontal = 20.sdp, vertical = 20.sdp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(R.string.setting_ui_paper_width),
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp,
            fontWeight = FontWeight.Medium
        )

        // The options get three times the label's width and scroll sideways when they do not fit.
        Row(
            modifier = Modifier
                .weight(3f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.sdp)
        ) {
            labelOptions.forEach { option ->
                val displayText = option.toSettingLabel().replace("x", "*")
                // Each item is selected by equality with the current spec. Its text is the setting
                // label with every lowercase x swapped for an asterisk.
                PrinterLabelPaperSpecItem(
                    text = displayText,
                    selected = option == selected,
                    onClick = { onSelect(option) })
            }

        }
    }
}


/**
 * Printer detail dialog printer type row.
 */
@Composable
internal fun PrinterLabelTypeRow(
    title: String,
) {
    // Read-only printer type row. The check mark is always shown, since the type cannot be changed
    // here.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp))
            .padding(horizontal = 20.sdp, vertical = 20.sdp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(R.string.setting_ui_printer_type),
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp,
            fontWeight = FontWeight.Medium
        )
        Box(
            modifier = Modifier
                .size(24.sdp)
                .background(Color(0xFFFF6A00), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(16.sdp)
            )
        }
        Spacer(modifier = Modifier.width(10.sdp))
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = 22.ssp
        )
    }

}

/**
 * Shared frame for the printer sub-dialogs: a title bar 80 high, a divider, the caller's content
 * column, and a centred Confirm/Cancel pair. The width is 760 in portrait and 1120 otherwise. When
 * onCancel is set it replaces onDismiss for both outside dismiss and Cancel.
 */
@Composable
fun PrinterDetailDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)? = null,
    contentSpacingDp: Int = 12,
    content: @Composable ColumnScope.() -> Unit
) {
    BaseDialog(
        onDismiss = onCancel ?: onDismiss,
        config = BaseDialogConfig(
            widthDp = if (LocalComposeWindowMetrics.current.isPortrait()) 760f else 1120f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color(0xFFF4F4F5))
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(80))
                    .padding(horizontal = sdp(24)),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = title,
                    color = Color(0xFF405163),
                    fontSize = ssp(22),
                    lineHeight = ssp(32),
                    fontWeight = FontWeight.Medium
                )
            }

            PrinterDetailDivider()

            // contentSpacingDp sets the gap between content items. The default is 12, and the
            // kitchen summary passes 20.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(24), vertical = sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(contentSpacingDp)),
                content = content
            )

            // Confirm comes first and Cancel second. The pair sits centred with 24 between the
            // buttons inside a row 82 high.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(82))
                    .padding(horizontal = sdp(28), vertical = sdp(18)),
                horizontalArrangement = Arrangement.spacedBy(sdp(24), Alignment.CenterHorizontally)
            ) {
                PrinterDetailAction(
                    text = stringResource(R.string.printer_dialog_action_confirm),
                    selected = true,
                    onClick = onConfirm
                )

                PrinterDetailAction(
                    text = stringResource(R.string.printer_dialog_action_cancel),
                    selected = false,
                    onClick = onCancel ?: onDismiss
                )
            }
        }
    }
}

/**
 * Pill action for PrinterDetailDialog. It takes weight 1 within 170–220 sdp. Selected buttons are
 * orange with white text, and unselected ones are white with a grey border. A corner radius of 999
 * rounds the ends fully at these heights.
 */
@Composable
fun RowScope.PrinterDetailAction(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .widthIn(min = sdp(170), max = sdp(220))
            .heightIn(min = sdpAtLeast(44f, 56))
            .background(
                color = if (selected) Color(0xFFFF5C00) else Color.White,
                shape = RoundedCornerShape(sdp(999))
            )
            .then(
                if (selected) Modifier
                else Modifier.border(
                    width = sdp(1),
                    color = Color(0xFFD9DDE3),
                    shape = RoundedCornerShape(sdp(999))
                )
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(24), vertical = sdp(10)),
        contentAlignment = Alignment.Center
    ) {
        // The font size is 22 and minFontSize is 17.
        CoreActionButtonText(
            text,
            Modifier,
            if (selected) Color.White else Color(0xFF4B5563),
            fontSize = ssp(22),
            minFontSize = ssp(17),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Print policy dialog built on the printer detail dialog.
 */
@Composable
fun PrinterPrintPolicyDialog(
    selectedPolicy: PrintDispatchPolicy,
    onDismiss: () -> Unit,
    onConfirm: (PrintDispatchPolicy) -> Unit,
    onAction: (() -> Unit)?,
) {
    // Local selection restarts whenever the incoming policy changes
    var currentPolicy by remember(selectedPolicy) { mutableStateOf(selectedPolicy) }

    // The confirm lambda reads currentPolicy when it is invoked, so it reports the last choice.
    // The rows only update this local state, and the caller hears about a change only through
    // onConfirm.
    PrinterDetailDialog(
        stringResource(R.string.setting_ui_print_policy),
        onDismiss,
        { onConfirm(currentPolicy) },
        onAction,
    ) {
        // Every policy is listed in enum order. Tapping one changes only currentPolicy, and
        // nothing is reported until confirm.
        PrintDispatchPolicy.entries.forEach { policy ->
            PrinterPrintPolicyRow(policy, currentPolicy == policy) { currentPolicy = policy }
        }
    }
}
/** One print dispatch policy in the policy dialog; the whole row selects it. */
@Composable
internal fun PrinterPrintPolicyRow(
    policy: PrintDispatchPolicy,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // selectable with the RadioButton role marks the whole row as one radio option for
    // accessibility. It also handles the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(72))
            .background(
                if (selected) Color(0xFFFFF1E8) else Color.White,
                RoundedCornerShape(sdp(8)),
            )
            .selectable(selected = selected, enabled = true, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = sdp(24), vertical = sdp(12)),
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator gets a null click handler, so taps on it go to the row's selectable
        // modifier and are not handled twice.
        CoreDialogRadioIndicator(selected, null)
        Text(
            text = policy.toSettingLabel(),
            modifier = Modifier.weight(1f),
            color = if (selected) Color(0xFF9A4A19) else Color(0xFF48515E),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(33),
        )
    }
}

/**
 * Picks the stalls a kitchen printer prints for: an all-stalls row, then one row per stall with an
 * add button. Confirm passes the normalized ids and ALL or SELECTED. The local state is not keyed,
 * so it keeps its values while this dialog stays composed, even if the initial arguments change.
 */
@Composable
fun PrinterStallSelectionDialog(
    stalls: List<ShopStallEntity>,
    initialMode: PrinterKitchenPrintItemsMode,
    initialIds: Set<Long>,
    onDismiss: () -> Unit,
    onConfirm: (Set<Long>, PrinterKitchenPrintItemsMode) -> Unit
) {
    // Starts as print-all only for mode ALL. Any other mode starts in selected-stalls mode.
    var printAll by remember { mutableStateOf(initialMode == PrinterKitchenPrintItemsMode.ALL) }
    // The add action below is the only writer of this set, so ids are only added while this dialog
    // is open.
    var pendingStallIds by remember { mutableStateOf(initialIds) }
    // True when printing to all stalls, or when the pending selection only holds ids of available stalls.
    val canAddDelivery = printAll ||
        pendingStallIds.all { id -> stalls.any { it.id == id } }

    // Plain white dialog 800 wide. An outside dismiss calls onDismiss and discards the local
    // choices.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = 800f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
            modifier = Modifier.padding(sdp(16))
        ) {
            // The heading text is written inline here, not taken from a string resource.
            Text(text = "选择打印档口", fontSize = ssp(18), lineHeight = ssp(24))
            // The first row has no add button. Tapping it sets printAll and keeps pendingStallIds,
            // so switching back restores the earlier picks.
            PrinterStallChoiceRow(
                title = "全部档口",
                showAddButton = false,
                selected = printAll,
                onTitleClick = { printAll = true },
                onAddClick = {}
            )
            // Example: stalls with ids 1 and 2, printAll false and pending {2}. Stall 2 is
            // checked, so its add button is disabled, and stall 1's is enabled. If pending were
            // {3}, an id with no listed stall, canAddDelivery would be false and every add button
            // disabled.
            stalls.forEach { stall ->
                val checked = !printAll && stall.id in pendingStallIds
                // Stall rows are never drawn as selected and hide the selection mark. A title tap
                // only leaves print-all mode and does not change the ids.
                PrinterStallChoiceRow(
                    title = stall.name,
                    showAddButton = true,
                    showSelectionMark = false,
                    selected = false,
                    addEnabled = !printAll && !checked && canAddDelivery,
                    onTitleClick = { printAll = false },
                    onAddClick = {
                        printAll = false
                        if (stall.id !in pendingStallIds) {
                            // Adding builds a new set, so assigning it to the state triggers
                            // recomposition. Changing a set in place would not.
                            pendingStallIds = pendingStallIds + stall.id
                        }
                    }
                )
            }
            Row(
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The cancel button gets a dark colour pair and the same minimum size as confirm.
                // It calls onDismiss and drops the local choices.
                PrinterCriticalDialogButton(
                    text = "取消",
                    top = Color(0xFF525252),
                    bottom = Color(0xFF1C1917),
                    modifier = Modifier
                        .widthIn(min = sdpAtLeast(82.0f, 112))
                        .heightIn(min = sdpAtLeast(44.0f, 55)),
                    onClick = onDismiss
                )
                Spacer(Modifier.width(sdp(12)))
                // Confirm hands normalizePrinterStallSelection's result and the mode to onConfirm.
                // The mode is ALL exactly when printAll is true, whatever ids are pending.
                PrinterCriticalDialogButton(
                    text = "确定",
                    top = Color(0xFFFFAF20),
                    bottom = Color(0xFFFF6B00),
                    modifier = Modifier
                        .widthIn(min = sdpAtLeast(82.0f, 112))
                        .heightIn(min = sdpAtLeast(44.0f, 55)),
                    onClick = {
                        onConfirm(
                            normalizePrinterStallSelection(printAll, pendingStallIds, stalls),
                            if (printAll) {
                                PrinterKitchenPrintItemsMode.ALL
                            } else {
                                PrinterKitchenPrintItemsMode.SELECTED
                            }
                        )
                    }
                )
            }
        }
    }
}
