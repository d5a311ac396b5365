/*
 * Builds the screen settings dialog for pickup and dining-queue screens from a generic dialog
 * frame and a few reusable controls. The dialog keeps three pieces of Compose state: an edited
 * copy of the screen configs, the set of selected serial numbers and a saving flag. From the
 * selected configs it derives each field's shared value, or null when the screens disagree, and
 * hands the states down to the fields and the actions. Every edit goes through
 * updateSelectedConfigs, which rewrites only the selected configs and keeps the list order.
 */
@file:JvmName("PickupBoardKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.ui.pickup

import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Shows a card in a dialog host. busy gates only the dismiss handed to the host; the card's own
 * close button receives onDismiss directly and is hidden while busy instead.
 */
@Composable
fun PickupDialogFrame(
    title: String,
    description: String,
    width: Float,
    height: Float,
    busy: Boolean,
    onDismiss: () -> Unit,
    scrollable: Boolean = false,
    horizontalPadding: Float = 48f,
    topPadding: Float = 28f,
    bottomPadding: Float = 28f,
    descriptionLineHeight: Float = 34f,
    sectionSpacing: Float = 24f,
    queueStyle: Boolean = false,
    titleFontSize: Int = 34,
    titleFontWeight: FontWeight = FontWeight.Bold,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // 处理中时忽略关闭请求。
    val dismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    PickupDialogHost(dismiss) {
        PickupDialogCard(
            busy, onDismiss, queueStyle, width, height, horizontalPadding, topPadding, scrollable,
            bottomPadding, content, descriptionLineHeight, sectionSpacing, actions, title, titleFontSize,
            titleFontWeight, description
        )
    }
}

@Composable
fun PickupDialogHost(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // 预览模式下直接绘制内容，不弹出对话框。
    if (LocalInspectionMode.current) {
        content()
    } else {
        AutoSizeDialog(onDismiss, content = content)
    }
}

/**
 * Tapping an option reports it even when it is already selected. editable disables both buttons
 * without changing which one looks selected.
 */
@Composable
fun PickupEnableChoices(
    enabled: Boolean?,
    onEnabled: (Boolean) -> Unit,
    modifier: Modifier,
    editable: Boolean,
    style: TextStyle?
) {
    // This shows two equal-width options, true then false, in one row. A null enabled value,
    // meaning mixed, leaves neither option selected.
    CoreEqualWidthSelectionGrid(listOf(true, false), 2, modifier, sdp(16)) { option, itemModifier ->
        PickupEnableChoiceItem(option, style, enabled, editable, onEnabled, itemModifier)
    }
}

/**
 * The field opens a dropdown of supported languages. expanded is local to this selector and is
 * cleared by the menu's dismiss or by picking a language.
 */
@Composable
fun PickupLanguageSelector(
    language: String?,
    onLanguage: (String) -> Unit,
    modifier: Modifier,
    editable: Boolean,
    style: TextStyle?
) {
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        // With no style, the field's minimum height comes from sdpAtLeast(44f, 64) and its corners
        // are rounded by 32 units. With a style, it uses sdp(64) and a circle shape.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (style == null) sdpAtLeast(44f, 64) else sdp(64)),
            shape = if (style == null) RoundedCornerShape(sdp(32)) else CircleShape,
            color = Color.White,
            border = BorderStroke(sdp(1), Color(0xFFE4E4E4))
        ) {
            PickupLanguageField(editable, expanded, language, style)
        }
        // The menu is hidden when the field is not editable, even if expanded is still true.
        CoreDropdownMenu(expanded.value && editable, { expanded.value = false }) {
            PickupLanguageMenuItems(language, onLanguage, style, expanded)
        }
    }
}

/**
 * A selected choice gets a pale orange fill and a 2-unit orange border, and an unselected one is
 * white with a 1-unit grey border. Clicks and the enabled flag are handled by
 * PickupLayoutChoiceContent.
 */
@Composable
fun PickupLayoutChoice(
    layout: PickupLayout,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    labelRes: Int?,
    queueStyle: Boolean
) {
    Surface(
        modifier = modifier.heightIn(min = sdp(164)),
        shape = RoundedCornerShape(sdp(16)),
        color = if (selected) Color(0xFFFFF6EF) else Color.White,
        border = BorderStroke(
            sdp(if (!selected) 1 else 2),
            if (selected) PickupOrange else Color(0xFFE4E4E4)
        )
    ) {
        PickupLayoutChoiceContent(enabled, onClick, queueStyle, layout, selected, labelRes)
    }
}

/**
 * save receives only the configs that differ from list, and onSaved runs only after save returns
 * normally. Both are invoked from the confirm button.
 */
@Composable
fun PickupScreenSettingsDialog(
    list: List<PickupScreenConfig>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    diningQueue: Boolean = false,
    save: suspend (List<PickupScreenConfig>) -> Unit
) {
    // configs holds the edits in progress, and originalConfigs keeps the last list received as a
    // baseline. Both are re-synced when list changes.
    val configs = remember { mutableStateOf(list) }
    val originalConfigs = remember { mutableStateOf(list) }
    // An empty list starts with nothing selected, which makes every field read-only through
    // canEdit.
    val selectedSns = remember {
        // Otherwise only the first screen starts selected.
        mutableStateOf(list.firstOrNull()?.let { setOf(it.sn) } ?: emptySet())
    }
    // saving turns true when confirm starts a save and false when that save completes. While it is
    // true, it locks the fields, the screen list and both buttons, and hides the close button.
    val saving = remember { mutableStateOf(false) }
    // This flag opens the advanced duration section; it is passed to the fields as advanced, not
    // to the language menu.
    val expanded = remember { mutableStateOf(false) }
    // This state is passed on as durationText and holds the duration typed in the advanced field.
    // It is null while nothing has been typed since the selection last changed.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Runs on first composition and for every new list. The first run reassigns the list both
    // states already hold and keeps the initial selection.
    CoreLaunchedEffect(list) {
        syncSettingsConfigs(list, originalConfigs, configs, selectedSns)
    }
    // Keeps the order of configs; a selected serial number with no matching config matches
    // nothing.
    val selectedConfigs = configs.value.filter { selectedSns.value.contains(it.sn) }
    // 多台设备同时选中时，取值不一致的字段为 null。
    val enabled = selectedConfigs.map { it.enabled }.distinct().singleOrNull()
    val voice = selectedConfigs.map { it.voice }.distinct().singleOrNull()
    val language = selectedConfigs.map { it.language }.distinct().singleOrNull()
    val layout = selectedConfigs.map { it.layout }.distinct().singleOrNull()
    // canEdit locks the switches, language, layout and duration but not the screen list, which
    // only saving locks, so an empty selection can still be changed.
    val canEdit = !saving.value && selectedSns.value.isNotEmpty()
    // A single device never counts as mixed, so the mixed description appears only when two or
    // more selected devices disagree on enabled, voice, language or layout.
    val mixed = selectedConfigs.size > 1 && (enabled == null || voice == null || language == null || layout == null)
    // Null for pickup, so each child falls back to its own default style.
    val textStyle = if (diningQueue) DiningQueueTextStyle else null
    val title = stringResource(
        if (diningQueue) R.string.dining_queue_screen_settings else R.string.pickup_screen_settings
    )
    // The mixed text takes precedence over both descriptions, in the dining-queue dialog as well.
    val description = stringResource(
        if (mixed) {
            R.string.pickup_mixed
        } else if (diningQueue) {
            R.string.dining_queue_screen_description
        } else {
            R.string.pickup_screen_description
        }
    )
    // Width and height are unscaled values that PickupDialogCard passes through sdp. scrollable
    // lets the fields scroll inside that fixed height.
    PickupDialogFrame(
        title = title,
        description = description,
        width = 1120f,
        height = 1000f,
        busy = saving.value,
        onDismiss = onDismiss,
        scrollable = true,
        descriptionLineHeight = if (diningQueue) 36f else 34f,
        queueStyle = diningQueue,
        actions = {
            PickupScreenSettingsActions(
                onDismiss, diningQueue, textStyle, context, list, scope, save, onSaved, saving,
                errorMessage, configs
            )
        },
        content = {
            PickupScreenSettingsFields(
                textStyle, diningQueue, canEdit, selectedConfigs, enabled, configs, selectedSns, voice,
                language, saving, errorMessage, layout, expanded
            )
        }
    )
}

// 对当前选中的设备配置逐个应用修改。
fun updateSelectedConfigs(
    configs: MutableState<List<PickupScreenConfig>>,
    selectedSns: MutableState<Set<String>>,
    transform: (PickupScreenConfig) -> PickupScreenConfig
) {
    // Unselected configs pass through unchanged and the order is kept. Assigning a new list,
    // rather than mutating the old one, is what triggers recomposition.
    configs.value = configs.value.map { config ->
        if (selectedSns.value.contains(config.sn)) transform(config) else config
    }
}
