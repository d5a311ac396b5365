/*
 * Composable building blocks for settings screens, gathered with the file-level JVM annotations
 * into the shared RecoveryTasksDialogKt facade class. BackgroundGalleryTile draws one background
 * option as a selectable card: a 16:9 preview above a title, a badge and a status pill.
 * SettingBackgroundGallery keeps the open category name in saveable state and lays out a preview
 * pane and an options pane, stacked in portrait and side by side otherwise.
 * TableDisplayAreaDialogContent keeps a pending "all areas or chosen ids" selection locally and
 * hands a TableDisplayAreaSettings to onSaved only when Confirm is tapped and the selection is
 * valid.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.ui.dialog.contentPadding
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.dialog.CoreActionIconButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogDivider
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.ui.adapt.ss
import com.selvero.xyxpos.core.ui.background.AppBackgroundCategory
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.CoreColors
import com.selvero.xyxpos.core.ui.theme.CoreTypography
import android.net.Uri
import android.widget.ImageView
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import androidx.compose.animation.core.Animatable
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import androidx.compose.foundation.lazy.items
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator

// Composables of the first commit's RecoveryTasksDialog.kt that the settings page of this build
// does not reach (the recovery-task window, the background gallery and file cards, the table
// display area option list, the printer stall picker ...). Several come from other variants of the
// product and name members this build lacks; they stay here, in the same JVM facade, until their
// callers come back.
@Composable
fun BackgroundGalleryTile(
    title: String,
    badge: String,
    preset: AppBackgroundPreset?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    measureBySize: Boolean = false
) {
    // Gallery tiles act as radio buttons in one group, while category chips use the tab role.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick
            ),
        shape = RoundedCornerShape(sdp(12)),
        color = Color.White,
        border = BorderStroke(
            width = sdp(if (selected) 2 else 1),
            color = if (selected) Color(0xFFFF5C00) else Color(0xFFDBE0E6)
        )
    ) {
        // The 6 sdp spacing separates the 16:9 preview box from the text row, and the column is
        // the only child of the bordered Surface, so both sit inside its 12 sdp shape.
        Column(verticalArrangement = Arrangement.spacedBy(sdp(6.0f))) {
            // Only the top corners are clipped, matching the outer 12 sdp shape. The text row
            // below closes the bottom.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(topStart = sdp(12.0f), topEnd = sdp(12.0f)))
            ) {
                // The preview fills the clipped 16:9 box, and measureBySize is passed through
                // unchanged from the tile's own parameter, which defaults to false.
                BackgroundPreview(
                    title = title,
                    preset = preset,
                    modifier = Modifier.fillMaxSize(),
                    measureBySize = measureBySize
                )
            }
            // The text row has its own 10 by 8 sdp padding, so the title and pill stay clear of
            // the card border while the preview above runs edge to edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(8.0f)),
                modifier = Modifier.padding(horizontal = sdp(10.0f), vertical = sdp(8.0f))
            ) {
                // weight(1f) gives the text column all the width the pill does not need, so the
                // pill keeps its full size and a long title or badge is cut at one line instead.
                Column(
                    verticalArrangement = Arrangement.spacedBy(sdp(2.0f)),
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = title,
                        color = Color(0xFF1C1917),
                        fontSize = ssp(13),
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                    Text(
                        text = badge,
                        color = Color(0xFF57534E),
                        fontSize = ssp(11),
                        maxLines = 1
                    )
                }
                // A 999 sdp corner radius is larger than half of any realistic pill height, and
                // Compose caps corner sizes at half the smaller side, so this draws fully rounded
                // pill ends.
                Surface(
                    shape = RoundedCornerShape(sdp(999.0f)),
                    color = if (selected) Color(0xFFFFEDD5) else Color(0xFFF5F5F4),
                    border = BorderStroke(
                        sdp(1.0f),
                        if (selected) Color(0xFFFFC107) else Color(0xFFE5E7EB)
                    )
                ) {
                    // The label has three cases, checked in order: the selected text wins, then
                    // the text for a tile with no preset, then the text for an unselected preset
                    // tile.
                    Text(
                        text = if (selected) "React使用" else if (preset == null) "回退" else "可选",
                        color = if (selected) Color(0xFFFF4D00) else Color(0xFF78716C),
                        fontSize = ssp(10),
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = sdp(7.0f), vertical = sdp(2.0f))
                    )
                }
            }
        }
    }
}




/**
 * Both panes are built as lambdas that take a Modifier, so the same calls can be placed in either
 * orientation's layout with different weights. The open category lives here and is shared with the
 * content pane through its MutableState.
 */
@Composable
fun SettingBackgroundGallery(
    backgroundPath: String?,
    customBackgroundPath: String?,
    selectedPreset: AppBackgroundPreset?,
    defaultSelected: Boolean,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onPreset: (AppBackgroundPreset) -> Unit,
    onBrowse: () -> Unit,
    modifier: Modifier,
) {
    // The category is stored by enum name as a String, which rememberSaveable can keep across
    // configuration changes, and it is turned back into an entry on each recomposition.
    val currentCategoryName = rememberSaveable { mutableStateOf("") }
    // An empty or unknown saved name matches no entry, so null means no category is open.
    val currentCategory = AppBackgroundCategory.entries.firstOrNull { it.name == currentCategoryName.value }
    // The orientation is read once per recomposition and used both to choose the layout below and
    // as an argument to both panes.
    val portrait = isPortraitWindow()


    // previewSection gets the selected preset, the current background path and the orientation,
    // plus the modifier supplied by whichever layout branch places it.
    val preview: @Composable (Modifier) -> Unit = { previewModifier ->
        previewSection(
            selectedPreset,
            backgroundPath,
            portrait,
            previewModifier
        )
    }

    // The MutableState currentCategoryName itself is passed rather than its value, so code inside
    // the content pane can write to it and this function recomposes with the new category.
    val contentPane: @Composable (Modifier) -> Unit =
        
        { contentModifier ->
            content(
                currentCategory,
                portrait,
                backgroundPath,
                selectedPreset,
                defaultSelected,
                onDefault,
                onPreset,
                customBackgroundPath,
                onCustom,
                currentCategoryName,
                onBrowse,
                contentModifier
            )
        }

    // Preview and options are stacked in portrait and side by side otherwise.
    if (portrait) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(sdp(16)),
            horizontalAlignment = Alignment.Start,
        ) {
            // In portrait the preview takes 36% of the height left after the 16 spacing, and the
            // options take the rest.
            preview(Modifier.fillMaxWidth().weight(0.36f))
            // The weights 0.36 and 0.64 add up to 1, so together the two panes fill the column's
            // height after spacing.
            contentPane(Modifier.fillMaxWidth().weight(0.64f))
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(sdp(40)),
            verticalAlignment = Alignment.Top,
        ) {
            // In landscape both panes fill the row's height, so the preview and the option list
            // stay the same height regardless of their content.
            preview(Modifier.weight(720f).fillMaxHeight())
            // The weights 720 and 600 split the width left over after the 40 spacing, so the
            // preview gets 720/1320, about 55%.
            contentPane(Modifier.weight(600f).fillMaxHeight())
        }
    }
}



// Device-related setting dialogs: the cash drawer initial amount,
// the device deletion password, the device name and the device type switch dialogs.

@Composable
fun TableDisplayAreaDialogContent(
    data: TableDisplayAreaDialogData?,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSaved: (TableDisplayAreaSettings) -> Unit,
) {
    // While data is null the defaults stand in for saved settings, the grid is replaced by the
    // loading view and saving stays disabled.
    val savedSettings = data?.settings ?: TableDisplayAreaSettings()
    val savedSelectedIds = savedSettings.selectedAreaIds
    // An empty saved selection means "all areas". Both pending states reset whenever savedSettings
    // changes, which discards any unsaved taps.
    val pendingAll = remember(savedSettings) {
        mutableStateOf(savedSelectedIds.isEmpty())
    }
    // Pending ids start as the full saved set, including ids whose areas are no longer listed.
    // They are filtered only when effectiveSelectedIds is computed.
    val pendingSelectedIds = remember(savedSettings) {
        mutableStateOf(savedSelectedIds)
    }
    // A null data or null area list both give an empty list here, leaving only the "all" card
    // selectable.
    val sourceAreas = data?.areas.orEmpty()
    // The id set is rebuilt only when the area list changes, not on each tap.
    val availableIds = remember(sourceAreas) { sourceAreas.map { area -> area.id }.toSet() }
    // Saved ids that no longer match a listed area are ignored. With saved {1, 2, 5} and areas {1,
    // 2, 3}, the effective set is {1, 2}.
    val effectiveSelectedIds = pendingSelectedIds.value.intersect(availableIds)
    // Saving needs either "all" or at least one existing area.
    val hasAreaSelectionError = !pendingAll.value && effectiveSelectedIds.isEmpty()
    // saveDisabled is not passed to the button. It is checked inside the Confirm click handler
    // instead.
    val saveDisabled = data == null || hasAreaSelectionError || isSaving

    // The dialog has a fixed width of 760 sdp. Its height follows the content, with the grid
    // capped below.
    Surface(
        modifier = Modifier.width(sdp(760)),
        shape = RoundedCornerShape(sdp(16)),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sdp(20)),
            verticalArrangement = Arrangement.spacedBy(sdp(18)),
        ) {
            Text(
                text = stringResource(R.string.setting_table_area_dialog_title),
                color = Color(0xFF1E1E1E),
                fontSize = ssp(24),
                fontWeight = FontWeight.SemiBold,
            )
            if (data == null) {
                TableDisplayAreaLoadingView()
            } else {
                // Three fixed columns, with the grid height capped at 360 sdp, so long area lists
                // scroll inside the grid while the title, error and buttons stay visible.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = sdp(360)),
                    verticalArrangement = Arrangement.spacedBy(sdp(10)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12)),
                ) {
                    // The "all" card gets a fixed string key. Area cards are keyed by id, so the
                    // area ids must be unique.
                    item(key = "all_areas") {
                        // Choosing "all" clears the pending ids, so leaving "all" later through an
                        // area tap starts from an empty set.
                        TableDisplayAreaOptionCard(
                            title = stringResource(R.string.setting_table_area_all),
                            description = stringResource(R.string.setting_table_area_all_desc),
                            selected = pendingAll.value,
                            onClick = {
                                pendingAll.value = true
                                pendingSelectedIds.value = emptySet()
                            },
                        )
                    }
                    // While "all" is active no area card shows as selected, even when pending ids
                    // still hold values.
                    items(
                        items = sourceAreas,
                        key = { area -> area.id },
                    ) { area ->
                        TableDisplayAreaOptionCard(
                            title = area.name,
                            description = stringResource(R.string.setting_table_area_desk_count, area.deskCount),
                            selected = !pendingAll.value && effectiveSelectedIds.contains(area.id),
                            onClick = {
                                val next = if (pendingAll.value) {
                                    // The first area tapped while "all" is active replaces "all"
                                    // with that single area.
                                    setOf(area.id)
                                } else {
                                    // add returns false when the id is already present, so this
                                    // toggles the area. If the set ends up empty, the next line
                                    // falls back to "all".
                                    pendingSelectedIds.value.toMutableSet().apply {
                                        // The toggle works on the pending set, not the effective
                                        // one, so stale ids survive. Example: pending {1, 5} with
                                        // areas {1, 2}. Tapping 1 leaves {5}, which is not empty,
                                        // so "all" stays off. The effective set is then empty, and
                                        // the error below appears.
                                        if (!add(area.id)) remove(area.id)
                                    }
                                }
                                pendingAll.value = next.isEmpty()
                                pendingSelectedIds.value = next
                            },
                        )
                    }
                }
            }
            // The error shows only when "all" is off and no listed area is selected, which is
            // exactly when hasAreaSelectionError disables saving.
            if (hasAreaSelectionError) {
                Text(
                    text = stringResource(R.string.setting_table_area_selection_required),
                    color = Color(0xFFB3261E),
                    fontSize = ssp(14),
                )
            }
            // Both buttons are pushed to the end of the row with no spacing set between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel calls onDismiss directly, with no check on isSaving or on pending
                // changes, so unsaved taps are simply dropped.
                TableDisplayAreaDialogButton(
                    text = stringResource(R.string.cancel),
                    backgroundColor = Color(0xFFF6F7F9),
                    textColor = Color(0xFF1E1E1E),
                    onClick = onDismiss,
                )
                // When saving is disabled a tap does nothing at all: there is no error message, no
                // dismiss and no callback.
                TableDisplayAreaDialogButton(
                    text = stringResource(R.string.setting_confirm),
                    backgroundColor = Color(0xFFFFFFFF),
                    textColor = Color(0xFF2196F3),
                    onClick = {
                        if (!saveDisabled) {
                            val settings = if (pendingAll.value) {
                                // "All" is stored as default settings with no area ids. A specific
                                // selection stores only the ids that still exist, with isSaved
                                // set.
                                TableDisplayAreaSettings()
                            } else {
                                // Only the effective set is stored, so with pending {1, 2, 5} and
                                // areas {1, 2, 3} the saved ids are {1, 2}.
                                TableDisplayAreaSettings(
                                    selectedAreaIds = effectiveSelectedIds,
                                    isSaved = true,
                                )
                            }
                            // The dialog neither dismisses itself nor sets isSaving after handing
                            // over the settings. Both are left to the caller through onDismiss and
                            // the isSaving parameter.
                            onSaved(settings)
                        }
                    },
                )
            }
        }
    }
}


