/*
 * Draws the card, controls and action buttons of the screen settings dialog and keeps its state in
 * step with the caller's list. Every piece reads and writes MutableState objects owned by
 * PickupScreenSettingsDialog. Tapping a screen changes the selected serial numbers, and each
 * switch, language, layout or valid duration is written into the selected configs. The confirm
 * button compares those configs with the received list and saves only the differences. The saving
 * flag set by confirm locks the controls until the save coroutine completes, and a new list from
 * the caller replaces all pending edits.
 */
@file:JvmName("PickupBoardKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.ui.pickup

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.coroutine.Trace
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// The pieces of the pickup (and dining-queue) screen settings dialog that PickupBoardSettings.kt
// calls, written as ordinary composables from the first commit's restart and body lambdas
// (PickupScreenSettingsDialogLambda0/1/6/7/9/10, PickupLayoutChoiceBlock).

private val PickupMutedText = Color(0xFF828487)
private val PickupBorderGray = Color(0xFFE4E4E4)

/** A new list from the caller resets the edits and keeps the selection to screens still listed. */
fun syncSettingsConfigs(
    list: List<PickupScreenConfig>,
    originalConfigs: MutableState<List<PickupScreenConfig>>,
    configs: MutableState<List<PickupScreenConfig>>,
    selectedSns: MutableState<Set<String>>,
) {
    // Both states take the new list, so pending edits are dropped, even those made to screens that
    // are still listed.
    originalConfigs.value = list
    configs.value = list
    val listed = list.map { it.sn }.toSet()
    // Example: selection {A, C} with a new list [A, B] keeps {A}; selection {C} keeps nothing and
    // falls back to {A}; an empty list leaves the selection empty.
    val kept = selectedSns.value.filter { it in listed }.toSet()
    selectedSns.value = kept.ifEmpty { list.firstOrNull()?.let { setOf(it.sn) } ?: emptySet() }
}

/** The dialog card: title and close button, description, the (scrolling) fields, the buttons. */
@Composable
internal fun PickupDialogCard(
    busy: Boolean,
    onDismiss: () -> Unit,
    queueStyle: Boolean,
    width: Float,
    height: Float,
    horizontalPadding: Float,
    topPadding: Float,
    scrollable: Boolean,
    bottomPadding: Float,
    content: @Composable () -> Unit,
    descriptionLineHeight: Float,
    sectionSpacing: Float,
    actions: @Composable () -> Unit,
    title: String,
    titleFontSize: Int,
    titleFontWeight: FontWeight,
    description: String,
) {
    // queueStyle applies DiningQueueTextStyle to the title and description in place of the ambient
    // text style.
    val textStyle = if (queueStyle) DiningQueueTextStyle else LocalTextStyle.current
    // The card's size is fixed by the scaled width and height rather than by its content.
    Surface(
        modifier = Modifier.width(sdp(width)).height(sdp(height)),
        shape = RoundedCornerShape(if (queueStyle) sdp(26.4f) else sdp(28)),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = sdp(horizontalPadding), end = sdp(horizontalPadding), top = sdp(topPadding), bottom = sdp(bottomPadding)),
        ) {
            // The title takes the row's spare width, so a long title wraps before the close button
            // instead of pushing it out.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF191919),
                    style = textStyle,
                    fontSize = sspAtLeast(13f, titleFontSize),
                    fontWeight = titleFontWeight,
                )
                // The close button is hidden while a save is running.
                if (!busy) {
                    CoreDialogCloseButton(onClick = onDismiss)
                }
            }
            Spacer(Modifier.height(sdp(9)))
            Text(
                text = description,
                color = PickupMutedText,
                style = textStyle,
                fontSize = ssp(22),
                lineHeight = ssp(descriptionLineHeight),
            )
            Spacer(Modifier.height(sdp(sectionSpacing)))
            // The body takes the height left between the description and the actions, so the
            // actions stay at the bottom of the fixed-height card. With scrollable, fields taller
            // than that space scroll inside it.
            val body = Modifier.fillMaxWidth().weight(1f)
            Column(modifier = if (scrollable) body.verticalScroll(rememberScrollState()) else body) {
                content()
            }
            Spacer(Modifier.height(sdp(sectionSpacing)))
            // The actions come last, after a spacer equal to the one above the body.
            actions()
        }
    }
}

/** One option (on or off) of a display or voice switch; a mixed value selects neither. */
@Composable
internal fun PickupEnableChoiceItem(
    option: Boolean,
    style: TextStyle?,
    enabled: Boolean?,
    editable: Boolean,
    onEnabled: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tapping reports the option even when it is already selected; editable only disables the
    // button.
    val selected = enabled == option
    PickupButton(
        text = stringResource(if (option) R.string.core_common_enabled else R.string.core_common_disabled),
        onClick = { onEnabled(option) },
        modifier = modifier,
        style = if (selected) PickupButtonStyle.PRIMARY else PickupButtonStyle.OUTLINE,
        enabled = editable,
        minHeight = 64f,
        overrideTextStyle = style ?: TextStyle.Default,
    )
}

/** The closed language field: the selected language's label (blank when mixed) and an arrow. */
@Composable
internal fun PickupLanguageField(
    editable: Boolean,
    expanded: MutableState<Boolean>,
    language: String?,
    style: TextStyle?,
) {
    // Matched by name. A null or unknown value finds nothing, and the field then shows the
    // pickup_mixed text.
    val current = AppLanguage.supportedLanguages.firstOrNull { it.name == language }
    // When the field is not editable, the row ignores taps, so the menu cannot be opened.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = editable) { expanded.value = true }
            .padding(horizontal = sdp(22)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is kept to one line.
        Text(
            text = current?.let { stringResource(it.nativeLabelResId) } ?: stringResource(R.string.pickup_mixed),
            modifier = Modifier.weight(1f),
            color = Color(0xFF101828),
            style = style ?: LocalTextStyle.current,
            fontSize = sspAtLeast(8f, 16),
            lineHeight = ssp(22),
            maxLines = 1,
        )
    }
}

/** The language menu: one row per supported language, the selected one in orange with a check. */
@Composable
internal fun PickupLanguageMenuItems(
    language: String?,
    onLanguage: (String) -> Unit,
    style: TextStyle?,
    expanded: MutableState<Boolean>,
) {
    // Rows follow the order of AppLanguage.supportedLanguages.
    for (option in AppLanguage.supportedLanguages) {
        // With a mixed (null) language, no row is highlighted.
        val serving = option.name == language
        // A pick first closes the menu, then reports the option's name, which is the same key the
        // field matches on. The selector turns it into an edit of every selected config.
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(option.nativeLabelResId),
                        modifier = Modifier.weight(1f),
                        color = if (serving) Color(0xFFFF6A00) else Color(0xFF4B5565),
                        style = style ?: LocalTextStyle.current,
                        fontSize = ssp(18),
                        lineHeight = ssp(24),
                        fontWeight = if (serving) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                    )
                    // Only the current language gets the check icon, placed 16 units after its
                    // label.
                    if (serving) {
                        Spacer(Modifier.width(sdp(16)))
                        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(sdp(24)), tint = Color(0xFFFF6A00))
                    }
                }
            },
            onClick = {
                expanded.value = false
                onLanguage(option.name)
            },
        )
    }
}

/** Cancel and confirm; confirm checks the duration, saves the changed screens and closes. */
@Composable
internal fun PickupScreenSettingsActions(
    onDismiss: () -> Unit,
    queueStyle: Boolean,
    style: TextStyle?,
    context: Context,
    originalScreens: List<PickupScreenConfig>,
    scope: CoroutineScope,
    onSave: suspend (List<PickupScreenConfig>) -> Unit,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    durationText: MutableState<String?>,
    configs: MutableState<List<PickupScreenConfig>>,
) {
    // Cancel and confirm share the row equally, 24 units apart.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(24))) {
        // Both buttons stay locked while a save is in flight.
        PickupButton(
            text = stringResource(R.string.pickup_cancel),
            onClick = onDismiss,
            modifier = Modifier.weight(1f),
            enabled = !saving.value,
            minHeight = 64f,
            overrideTextStyle = style ?: TextStyle.Default,
        )
        // The check covers only text typed into the duration field. A null skips it, while an
        // empty text or "1500" fails and shows the invalid-duration notice without saving. Such
        // text never reached the configs, so saving now would keep the old minutes.
        PickupButton(
            text = stringResource(R.string.pickup_confirm),
            onClick = {
                val input = durationText.value
                // A typed duration must be whole minutes from 0 to 1440.
                val minutes = input?.toIntOrNull()
                if (input != null && (minutes == null || minutes < 0 || minutes >= 1441)) {
                    CoreProminentNoticeManager.showError(context.getString(R.string.pickup_duration_invalid))
                    // The dialog stays open and saving stays false.
                    return@PickupButton
                }
                val changed = configs.value.filter { config -> originalScreens.find { it.sn == config.sn } != config }
                saving.value = true
                Trace.launchIsolated(scope) {
                    // changed holds every config that is not equal to the config with the same sn
                    // in originalScreens. A config whose sn is absent there compares with null and
                    // counts as changed, and an empty list is still passed to onSave.
                    try {
                        // saving was set true before the launch and is reset by
                        // invokeOnCompletion, whether the save succeeds, fails or is cancelled.
                        onSave(changed)
                        // onSaved runs only when onSave returns normally.
                        onSaved()
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so that it is not reported as a failed save.
                        throw cancelled
                    } catch (error: Exception) {
                        // Logs the failure with the number of changed screens and shows an error
                        // notice. Neither onSaved nor onDismiss is called, so the dialog stays
                        // open with the edits kept.
                        CoreLogger.e("PickupScreenSettings", "取餐屏设置保存失败 count=${changed.size}", error)
                        CoreProminentNoticeManager.showError(
                            context.getString(if (queueStyle) R.string.dining_queue_screen_error else R.string.pickup_failed),
                        )
                    }
                }.invokeOnCompletion { saving.value = false }
            },
            modifier = Modifier.weight(1f),
            style = PickupButtonStyle.PRIMARY,
            // Confirm also needs at least one screen.
            enabled = !saving.value && configs.value.isNotEmpty(),
            minHeight = 64f,
            overrideTextStyle = style ?: TextStyle.Default,
        )
    }
}

/**
 * The fields: display and voice switches side by side, the language, the screens to apply to,
 * the layout and (pickup only) the advanced display duration.
 */
@Composable
internal fun PickupScreenSettingsFields(
    style: TextStyle?,
    isDiningQueue: Boolean,
    enabled: Boolean,
    selectedConfigs: List<PickupScreenConfig>,
    displayEnabled: Boolean?,
    configs: MutableState<List<PickupScreenConfig>>,
    selectedSns: MutableState<Set<String>>,
    voiceEnabled: Boolean?,
    language: String?,
    saving: MutableState<Boolean>,
    durationText: MutableState<String?>,
    currentLayout: PickupLayout?,
    advanced: MutableState<Boolean>,
) {
    // Headings use this resolved style, while the child controls get the raw style and do their
    // own fallback.
    val textStyle = style ?: LocalTextStyle.current
    // The display and voice switches sit in two equal-weight columns 80 units apart, each at a
    // fixed width of 316 units.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(80)), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(12))) {
            Text(
                stringResource(if (isDiningQueue) R.string.dining_queue_screen_display else R.string.pickup_display_switch),
                fontSize = ssp(24), lineHeight = ssp(36), style = textStyle,
            )
            // Picking an option writes enabled into every selected config; the test tag marks this
            // control for UI tests.
            PickupEnableChoices(
                displayEnabled,
                { value -> updateSelectedConfigs(configs, selectedSns) { it.copy(enabled = value) } },
                Modifier.width(sdp(316)).testTag("pickup-mode"),
                enabled,
                style,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(12))) {
            Text(stringResource(R.string.pickup_voice), fontSize = ssp(24), lineHeight = ssp(36), style = textStyle)
            // Works like the display switch, but writes voice instead.
            PickupEnableChoices(
                voiceEnabled,
                { value -> updateSelectedConfigs(configs, selectedSns) { it.copy(voice = value) } },
                Modifier.width(sdp(316)),
                enabled,
                style,
            )
        }
    }
    Spacer(Modifier.height(sdp(36)))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.pickup_language),
            modifier = Modifier.width(sdp(272)),
            fontSize = ssp(24), lineHeight = ssp(36), style = textStyle,
        )
        // The chosen language name is written into every selected config.
        PickupLanguageSelector(
            language,
            { value -> updateSelectedConfigs(configs, selectedSns) { it.copy(language = value) } },
            Modifier.weight(1f),
            enabled,
            style,
        )
    }
    Spacer(Modifier.height(sdp(28)))
    Text(stringResource(R.string.pickup_select_screens), fontSize = ssp(24), lineHeight = ssp(36), style = textStyle)
    Spacer(Modifier.height(sdp(12)))
    // With no screens, this message takes the list's place; the grid below draws nothing for an
    // empty list.
    if (configs.value.isEmpty()) {
        Text(
            stringResource(if (isDiningQueue) R.string.dining_queue_no_screens else R.string.pickup_no_screens),
            fontSize = ssp(22), lineHeight = ssp(33), style = textStyle,
        )
    }
    // Only the dining-queue dialog in a portrait window lists screens in one column.
    val columns = if (isDiningQueue && isPortraitWindow()) 1 else 2
    CoreEqualWidthSelectionGrid(configs.value, columns, Modifier, sdp(24), sdp(16)) { config, modifier ->
        val selected = selectedSns.value.contains(config.sn)
        // A selected screen's card gets a 2-unit orange border and orange text, and an unselected
        // one a 1-unit grey border. Dining-queue cards use a plain 64-unit minimum height.
        Surface(
            modifier = modifier.heightIn(min = if (isDiningQueue) sdp(64) else sdpAtLeast(44f, 64)),
            shape = RoundedCornerShape(sdp(16)),
            color = Color.White,
            border = BorderStroke(sdp(if (!selected) 1 else 2), if (selected) PickupOrange else PickupBorderGray),
        ) {
            // The screen list is locked only while saving, not by enabled, so an empty selection
            // can still be changed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !saving.value) {
                        // Toggles this screen's serial number. Edits already made to a screen stay
                        // in configs after it is deselected.
                        selectedSns.value = if (selected) selectedSns.value - config.sn else selectedSns.value + config.sn
                        // The duration shown follows the new selection.
                        durationText.value = null
                    }
                    .padding(horizontal = sdp(20), vertical = sdp(12)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank name shows the serial number instead.
                Text(
                    text = config.name.ifBlank { config.sn },
                    modifier = Modifier.weight(1f),
                    color = if (selected) PickupOrange else Color(0xFF191919),
                    fontSize = ssp(22), lineHeight = ssp(33), style = textStyle,
                )
                // The check icon marks a selected screen beside its name.
                if (selected) {
                    Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(sdp(24)), tint = PickupOrange)
                }
            }
        }
    }
    // Shown only when screens exist but none is selected.
    if (selectedSns.value.isEmpty() && configs.value.isNotEmpty()) {
        Text(stringResource(R.string.pickup_select_first), color = PickupMutedText, fontSize = ssp(20), lineHeight = ssp(30), style = textStyle)
    }
    Spacer(Modifier.height(sdp(32)))
    Text(stringResource(R.string.pickup_layout), fontSize = ssp(24), lineHeight = ssp(36), style = textStyle)
    Text(
        stringResource(if (isDiningQueue) R.string.dining_queue_screen_layout_hint else R.string.pickup_layout_description),
        modifier = Modifier.padding(top = if (isDiningQueue) sdp(4) else sdp(0)),
        color = PickupMutedText, fontSize = ssp(20), lineHeight = ssp(30), style = textStyle,
    )
    Spacer(Modifier.height(sdp(14)))
    // Shows all layout entries in three columns. currentLayout is null when the selected screens
    // disagree, so no layout is highlighted then.
    CoreEqualWidthSelectionGrid(PickupLayout.entries, 3, Modifier, sdp(24)) { layout, modifier ->
        PickupLayoutChoice(
            layout,
            currentLayout == layout,
            { if (enabled) updateSelectedConfigs(configs, selectedSns) { it.copy(layout = layout) } },
            modifier,
            enabled,
            if (!isDiningQueue) null else if (layout == PickupLayout.FULL) R.string.dining_queue_screen_full else R.string.dining_queue_screen_half,
            isDiningQueue,
        )
    }
    // The advanced duration section appears only in the pickup dialog.
    if (!isDiningQueue) {
        Spacer(Modifier.height(sdp(20)))
        // The advanced link toggles the section only while editing is allowed; the open state is
        // kept when the selection changes.
        Text(
            stringResource(R.string.pickup_advanced),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdpAtLeast(44f, 44))
                .clickable(enabled = enabled) { advanced.value = !advanced.value }
                .padding(vertical = sdp(8)),
            color = PickupOrange, fontSize = ssp(20), lineHeight = ssp(30),
        )
        // Example: with nothing typed, selected screens with 10 and 15 minutes show an empty
        // field, and two screens with 10 show "10".
        if (advanced.value) {
            // Until something is typed the field shows the selected screens' shared duration.
            val shown = durationText.value
                ?: selectedConfigs.map { it.displayMinutes }.distinct().singleOrNull()?.toString()
                ?: ""
            // Example: typing "12a34" keeps "1234", which becomes the field text but, being above
            // 1440, is not written to the configs, so confirm rejects it; "0090" writes 90
            // minutes.
            CoreManagedOutlinedTextField(
                value = shown,
                onValueChange = { raw ->
                    // Digits only, at most four; only 0 to 1440 minutes reach the selected screens.
                    val text = raw.filter { it.isDigit() }.take(4)
                    durationText.value = text
                    text.toIntOrNull()?.takeIf { it in 0..1440 }?.let { minutes ->
                        updateSelectedConfigs(configs, selectedSns) { it.copy(displayMinutes = minutes) }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(fontSize = ssp(24), lineHeight = ssp(36)),
            )
        }
    }
}
