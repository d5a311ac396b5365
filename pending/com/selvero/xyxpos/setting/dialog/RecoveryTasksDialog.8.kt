package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import okio._Util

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

    CoreFormDialog(onDismissRequest = onDismiss, width = 1_120f) {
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
                StoreConfigurationSyncItem(
                    task = task,
                    status = status,
                    onRetry = onRetry,
                    taskName = taskName,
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
        onDismissRequest = onDismiss,
        width = 760f,
        dismissOnOutsideClick = !isSaving.value,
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

@Composable
fun TableDisplayAreaDialogContent(
    data: TableDisplayAreaDialogData?,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSaved: (TableDisplayAreaSettings) -> Unit,
) {
    val savedSettings = data?.settings ?: TableDisplayAreaSettings()
    val savedSelectedIds = savedSettings.selectedAreaIds
    // An empty saved selection means "all areas". Both pending states reset whenever savedSettings
    // changes, which discards any unsaved taps.
    val pendingAll = remember(savedSettings) {
        mutableStateOf(savedSelectedIds.isEmpty())
    }
    val pendingSelectedIds = remember(savedSettings) {
        mutableStateOf(savedSelectedIds)
    }
    val sourceAreas = data?.areas.orEmpty()
    val availableIds = remember(sourceAreas) { sourceAreas.map { area -> area.id }.toSet() }
    // Saved ids that no longer match a listed area are ignored. With saved {1, 2, 5} and areas {1,
    // 2, 3}, the effective set is {1, 2}.
    val effectiveSelectedIds = pendingSelectedIds.value.intersect(availableIds)
    // Saving needs either "all" or at least one existing area.
    val hasAreaSelectionError = !pendingAll.value && effectiveSelectedIds.isEmpty()
    val saveDisabled = data == null || hasAreaSelectionError || isSaving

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
            if (hasAreaSelectionError) {
                Text(
                    text = stringResource(R.string.setting_table_area_selection_required),
                    color = Color(0xFFB3261E),
                    fontSize = ssp(14),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TableDisplayAreaDialogButton(
                    text = stringResource(R.string.cancel),
                    backgroundColor = Color(0xFFF6F7F9),
                    textColor = Color(0xFF1E1E1E),
                    onClick = onDismiss,
                )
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
                                TableDisplayAreaSettings(
                                    selectedAreaIds = effectiveSelectedIds,
                                    isSaved = true,
                                )
                            }
                            onSaved(settings)
                        }
                    },
                )
            }
        }
    }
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
            .heightIn(min = sdpAtLeast(44f, desired = 60))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        _Util.CoreActionButtonText(
            text = text,
            color = textColor,
            fontWeight = FontWeight.Medium,
            loading = false,
        )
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
