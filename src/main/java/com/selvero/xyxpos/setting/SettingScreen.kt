/*
 * Builds the settings screen's UI state, draws it with Compose, and converts printer setup between
 * dialog state and stored printer config. buildSettingScreenUiState starts from preview defaults
 * localized by localizedSettingScreenUiState and fills live values only into the selected section.
 * withLocalReadPlaceholder can then mask rows whose local snapshot part has not been read yet.
 * SettingScreen draws a SettingScreenUiState inside SettingPageLayout and hands each section to
 * LazyListScope helpers such as settingRows, settingOptions and DeviceListSettingSection. For
 * printers, create and withUsbDefaults seed a PrinterConfigDialogUiState, deviceOptions lists
 * attached USB or bonded Bluetooth printers, and toDevice with toBinding turns the dialog state
 * into a PrinterDeviceConfig whose ids come from the clock; toDeviceCardUiState and
 * findBindingUiState read a stored config back for display and editing.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.print.model.bindings
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbManager
import androidx.annotation.StringRes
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.print.execute.Okio.canConnectBluetooth
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.core.print.usb.UsbPrinterDeviceInfo
import com.selvero.xyxpos.core.print.execute.findWritableInterface
import com.selvero.xyxpos.core.print.usb.isBuiltInAlias
import com.selvero.xyxpos.core.print.usb.isPrinter
import com.selvero.xyxpos.core.print.usb.toDeviceInfo
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.setting.bean.AboutSettingPageUiState
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState
import com.selvero.xyxpos.setting.bean.CustomerDisplaySettingPageUiState
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.PlaceholderSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingInfoNoticeUiState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.component.SettingListRowItem
import com.selvero.xyxpos.setting.component.SettingPlaceholderCard
import com.selvero.xyxpos.setting.component.SettingShopDeviceHeaderCard
import com.selvero.xyxpos.setting.bean.SettingStatusTone
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.Locale

@Volatile
var cachedSnapshot: SettingPrinterRuntimeSnapshot? = null

/**
 * Adds the items for a device-list page to the enclosing LazyColumn: a title row, then either a
 * spinner, a single error line, or the groups with their device rows. The early returns keep later
 * items out, so the spinner and the error never appear together with the groups.
 */
fun LazyListScope.DeviceListSettingSection(
    state: DeviceListSettingPageUiState,
    onGroupActionClick: (SettingDeviceGroupUiState) -> Unit,
    onDeviceCardClick: (SettingDeviceCardUiState) -> Unit,
    onDeviceEnabledChange: (SettingDeviceCardUiState, Boolean) -> Unit,
    titleTrailing: @Composable () -> Unit,
) {
    item(key = "device_list_title") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingPageTitle(state.title)
            // Slot drawn at the end of the title row; both callers in SettingScreen pass an empty
            // lambda.
            titleTrailing()
        }
    }
    // Until contentReady is true only the title and a centred spinner are emitted, whatever the
    // groups hold.
    if (!state.contentReady) {
        item(key = "device_list_loading") {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = sdp(32)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        return
    }
    val loadErrorMessage = state.loadErrorMessage
    // The error replaces the list only when no group has any device to show.
    if (!loadErrorMessage.isNullOrBlank() && state.groups.all { it.devices.isEmpty() }) {
        item(key = "device_list_error") {
            Text(text = loadErrorMessage, color = Color(0xFF9CA3AF), fontSize = ssp(22))
        }
        return
    }
    // Item keys are built from groupKey.name, so each group's key must be distinct within a page,
    // because LazyColumn needs every key to be unique.
    state.groups.forEach { group ->
        val groupName = group.groupKey.name
        item(key = "device_group_title_$groupName") {
            SettingGroupTitle(
                title = group.title,
                actionText = group.actionText,
                onActionClick = { onGroupActionClick(group) }
            )
        }
        // A group with no devices still gets its title and spacer, and shows emptyText here; a
        // null emptyText draws an empty line.
        if (group.devices.isEmpty()) {
            item(key = "device_group_empty_$groupName") {
                Text(text = group.emptyText.orEmpty(), color = Color(0xFF9CA3AF), fontSize = ssp(20))
            }
        } else {
            // The key joins group name and deviceId, so the same deviceId may appear in two
            // groups, but within one group each deviceId must be unique.
            itemsIndexed(group.devices, key = { _, device -> "device_${groupName}_${device.deviceId}" }) { _, device ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDeviceCardClick(device) }
                        .padding(vertical = sdp(12)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(sdp(6))
                    ) {
                        Text(
                            text = device.name,
                            color = Color(0xFF364153),
                            fontSize = ssp(24),
                            fontWeight = FontWeight.Medium
                        )
                        Text(text = device.description, color = Color(0xFF9CA3AF), fontSize = ssp(18))
                    }
                    Text(text = device.statusText, color = Color(0xFF6B7280), fontSize = ssp(20))
                    Spacer(Modifier.width(sdp(12)))
                    // The switch is controlled: it shows device.enabled and only reports the
                    // requested value, so it flips only after the caller rebuilds the state with
                    // the new value.
                    Switch(checked = device.enabled, onCheckedChange = { onDeviceEnabledChange(device, it) })
                }
            }
        }
        // A spacer follows every group, including the last one.
        item(key = "device_group_spacer_$groupName") {
            Spacer(Modifier.height(sdp(24)))
        }
    }
}

/**
 * A two-item page used for sections that have no real settings; the title is part of both keys, so
 * placeholder pages with different titles never share keys.
 */
fun LazyListScope.PlaceholderSettingSection(state: PlaceholderSettingPageUiState) {
    item(key = "placeholder_title_${state.title}") {
        SettingPageTitle(state.title)
    }
    item(key = "placeholder_content_${state.title}") {
        SettingContentPlaceholder(state.description)
    }
}

/**
 * Draws the description in large bold type inside padded, full-size box.
 */
@Composable
fun SettingContentPlaceholder(text: String) {
    Box(modifier = Modifier.fillMaxSize().padding(sdp(32))) {
        Text(
            text = text,
            color = Color(0xFF1E1E20),
            fontSize = ssp(38),
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws a group heading with an optional subtitle and an optional action at the right, shown
 * either as a pill button or as an auto-sized text link. A null onActionClick leaves the action
 * visible but inert, which SettingScreen uses to block refresh while the device list loads.
 */
@Composable
fun SettingGroupTitle(
    title: String,
    subtitle: String? = null,
    actionText: String? = null,
    onActionClick: (() -> Unit)? = null,
    actionAsButton: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title column take the remaining width, so a long action text cannot
        // push the title off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(6)),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = Color(0xFF364153),
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium
            )
            // Blank and null subtitles are both skipped, so no empty line is left under the title.
            if (!subtitle.isNullOrBlank()) {
                Text(text = subtitle, color = Color(0xFF9CA3AF), fontSize = ssp(18))
            }
        }
        // The action, and the 24 sdp gap before it, only appear for a non-blank actionText;
        // onActionClick alone does not show anything.
        if (!actionText.isNullOrBlank()) {
            Spacer(Modifier.width(sdp(24)))
            if (actionAsButton) {
                // Surface needs a non-null onClick, so a remembered no-op lambda is passed when
                // there is no handler; with enabled set to false it is never called.
                val onClick: () -> Unit = onActionClick ?: remember<() -> Unit> { {} }
                // Without a handler the pill switches to the muted fill and grey text below, so
                // the disabled state is visible as well as inert.
                Surface(
                    onClick = onClick,
                    modifier = Modifier.widthIn(min = sdp(112), max = sdp(320)),
                    enabled = onActionClick != null,
                    shape = CoreButtonTokens.PillShape,
                    color = Color(if (onActionClick == null) 0xFFE5E7EB else 0xFFFF5C00)
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = sdp(24), vertical = sdp(10)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = actionText,
                            color = if (onActionClick == null) Color(0xFF9CA3AF) else Color.White,
                            fontSize = ssp(22),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            } else {
                // In link form the click handler is attached only when one exists; either way the
                // width is capped at 320 sdp so long texts stay bounded.
                val actionModifier = if (onActionClick != null) {
                    Modifier.widthIn(max = sdp(320)).clickable(onClick = onActionClick)
                } else {
                    Modifier.widthIn(max = sdp(320))
                }
                CoreAutoSizeText(
                    actionText,
                    actionModifier,
                    Color(0xFFFF5C00),
                    ssp(22),
                    sspAtLeast(8f, 16),
                    FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Draws the section list: a horizontally scrolling row of titles in portrait windows, or a
 * fixed-width white panel of stacked titles otherwise. The selected section is highlighted by
 * comparing each item's section with selectedSection.
 */
@Composable
fun SettingNavigationPanel(
    selectedSection: SettingSection,
    navigationItems: List<SettingNavigationItemUiState>,
    onSectionSelected: (SettingSection) -> Unit
) {
    if (isPortraitWindow()) {
        // indexOfFirst gives -1 when the selected section is not in the list; coerceAtLeast turns
        // that into 0. For example, five items with no match give index 0.
        val selectedIndex = navigationItems.indexOfFirst { it.section == selectedSection }.coerceAtLeast(0)
        // The remembered state only uses selectedIndex as its first position; later selection
        // changes reach the row through the effect below.
        val listState = rememberLazyListState(selectedIndex)
        // Re-runs when the selected index or the item count changes and scrolls the selected title
        // into view with animation.
        CoreLaunchedEffect(selectedIndex, navigationItems.size) {
            // Guards the empty list, where the coerced index 0 is not a valid position and
            // scrolling to it would fail.
            if (selectedIndex in navigationItems.indices) {
                listState.animateScrollToItem(selectedIndex)
            }
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(sdp(8))
        ) {
            // Items are keyed by section name, so each section may appear at most once in
            // navigationItems.
            items(navigationItems, key = { it.section.name }) { item ->
                Text(
                    text = item.title,
                    modifier = Modifier
                        .clickable { onSectionSelected(item.section) }
                        .padding(horizontal = sdp(16), vertical = sdp(10)),
                    color = if (item.section == selectedSection) Color(0xFFFF5C00) else Color(0xFF364153),
                    fontSize = ssp(24)
                )
            }
        }
    } else {
        // In landscape the panel has a fixed 558 sdp width and full height; items are laid out
        // with forEach, so all titles are composed at once without lazy loading.
        Surface(
            modifier = Modifier.width(sdp(558)).fillMaxHeight(),
            shape = RoundedCornerShape(sdp(10)),
            color = Color.White
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(sdp(16))) {
                navigationItems.forEach { item ->
                    Text(
                        text = item.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSectionSelected(item.section) }
                            .padding(horizontal = sdp(16), vertical = sdp(16)),
                        color = if (item.section == selectedSection) Color(0xFFFF5C00) else Color(0xFF364153),
                        fontSize = ssp(24)
                    )
                }
            }
        }
    }
}

/**
 * Same width, height, shape and colour as the landscape navigation panel but empty, so the content
 * area keeps its position when navigation is hidden.
 */
@Composable
fun SettingNavigationPlaceholder() {
    Surface(
        modifier = Modifier.width(sdp(558)).fillMaxHeight(),
        shape = RoundedCornerShape(sdp(10)),
        color = Color.White
    ) {
    }
}

/**
 * Places the navigation panel and the content either stacked (portrait) or side by side
 * (landscape) and gives the content the remaining space through weight(1f).
 */
@Composable
fun SettingPageLayout(navigationPanel: @Composable () -> Unit, content: @Composable () -> Unit) {
    CorePortraitContentScope(640f) {
        if (isPortraitWindow()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(sdp(8))
            ) {
                navigationPanel()
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    content()
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(sdp(12))
            ) {
                navigationPanel()
                Box(Modifier.fillMaxHeight().weight(1f)) {
                    content()
                }
            }
        }
    }
}

@Composable
fun SettingPageTitle(title: String) {
    Text(
        text = title,
        color = Color(0xFF6B7280),
        fontSize = ssp(28),
        fontWeight = FontWeight.Medium,
        lineHeight = ssp(42)
    )
}

/**
 * Draws the full settings screen: the navigation panel (or its empty placeholder) plus one
 * LazyColumn whose items depend on selectedSection. Every row, option and device tap is passed up
 * through the callbacks unchanged; this function keeps no state of its own besides what Compose
 * remembers.
 */
@Composable
fun SettingScreen(
    selectedSection: SettingSection,
    uiState: SettingScreenUiState?,
    onSectionSelected: (SettingSection) -> Unit,
    navigationItems: List<SettingNavigationItemUiState> = uiState?.navigationItems.orEmpty(),
    showNavigation: Boolean = true,
    embedded: Boolean = false,
    onGeneralRowClick: (SettingRowUiState) -> Unit,
    onGeneralOptionClick: (SettingOptionKey) -> Unit,
    onDisplayModeClick: (SettingDisplayModeUiState) -> Unit = {},
    onDeviceGroupActionClick: (SettingDeviceGroupUiState) -> Unit,
    onDeviceCardClick: (SettingDeviceCardUiState) -> Unit,
    onDeviceEnabledChange: (SettingDeviceCardUiState, Boolean) -> Unit,
    onResetGeneral: () -> Unit = {},
    onBusinessRowClick: (SettingRowUiState) -> Unit = {},
    onBusinessOptionClick: (SettingOptionKey) -> Unit = {},
    onKdsRowClick: (SettingRowUiState) -> Unit = {},
    onAboutRowClick: (SettingRowUiState) -> Unit = {},
    onCashDrawerRowClick: (SettingRowUiState) -> Unit = {},
    onRefreshShopDevices: () -> Unit = {},
    onShopDeviceSetMaster: (SettingShopDeviceUiState) -> Unit = {},
    onShopDeviceDelete: (SettingShopDeviceUiState) -> Unit = {},
) {
    SettingPageLayout(
        navigationPanel = {
            if (showNavigation) {
                SettingNavigationPanel(
                    selectedSection = selectedSection,
                    navigationItems = navigationItems,
                    onSectionSelected = onSectionSelected
                )
            } else {
                SettingNavigationPlaceholder()
            }
        },
        content = {
            if (uiState != null) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(sdp(16))
                ) {
                    // Each branch adds items with keys prefixed by its section, so switching
                    // sections replaces the keys rather than reusing rows from the previous page.
                    when (selectedSection) {
                        SettingSection.GENERAL -> {
                            val page = uiState.generalPage
                            item(key = "general_title") { SettingPageTitle(page.title) }
                            settingRows("general_top", page.topRows, onGeneralRowClick)
                            settingOptions("general_font_size", page.fontSizeGroup, onGeneralOptionClick)
                            // The card background option group is only added when the state says
                            // background settings apply to this device.
                            if (page.showBackgroundSettings) {
                                settingOptions("general_card_background", page.cardBackgroundGroup, onGeneralOptionClick)
                            }
                            settingRows("general_middle", page.middleRows, onGeneralRowClick)
                            settingRows("general_action", page.actionRows, onGeneralRowClick)
                        }

                        SettingSection.BUSINESS -> {
                            val page = uiState.businessPage
                            item(key = "business_title") { SettingPageTitle(page.title) }
                            item(key = "business_basic_title") { SettingGroupTitle(page.basicGroupTitle) }
                            settingRows("business_basic", page.basicRows, onBusinessRowClick)
                            // The ordering heading, area row, source options and voice prompt row
                            // are added together; the table range options additionally need
                            // showTableRangeGroup.
                            if (page.showOrderingSettings) {
                                item(key = "business_ordering_title") { SettingGroupTitle(page.orderGroupTitle) }
                                settingRows("business_area", listOf(page.areaRow), onBusinessRowClick)
                                settingOptions("business_source", page.sourceGroup, onBusinessOptionClick)
                                if (page.showTableRangeGroup) {
                                    settingOptions("business_table_range", page.tableRangeGroup, onBusinessOptionClick)
                                }
                                settingRows("business_voice", listOf(page.voicePromptRow), onBusinessRowClick)
                            }
                            item(key = "business_system_title") { SettingGroupTitle(page.syncGroupTitle) }
                            settingRows("business_sync", listOf(page.syncRow), onBusinessRowClick)
                            // The table reset row comes before the business data reset row in the
                            // list.
                            if (page.showDataResetAction) {
                                item(key = "business_reset_title") { SettingGroupTitle(page.dataResetGroupTitle) }
                                settingRows(
                                    "business_reset",
                                    listOf(page.tableResetRow, page.dataResetRow),
                                    onBusinessRowClick
                                )
                            }
                        }

                        SettingSection.KDS -> {
                            val page = uiState.kdsPage
                            // The KDS page has no page title; its first heading is the timeout
                            // group with the description shown as subtitle.
                            item(key = "kds_title") { SettingGroupTitle(page.title, page.timeoutGroupDescription) }
                            settingRows(
                                "kds_timeout",
                                listOf(page.aboutToTimeoutRow, page.timeoutRow, page.seriousTimeoutRow),
                                onKdsRowClick
                            )
                            item(key = "kds_station_title") { SettingGroupTitle(page.stationGroupTitle) }
                            settingRows(
                                "kds_station",
                                listOf(
                                    page.workModeRow,
                                    page.stationRow,
                                    page.stallBindingRow,
                                    page.voicePromptRow,
                                    page.mergeSameDishRow,
                                    page.orderTimeRangeRow,
                                    page.localSoldOutRow
                                ),
                                onKdsRowClick
                            )
                        }

                        // The device page shows the shop's devices with a refresh action in its
                        // heading; the order of the when branches below decides which of loading,
                        // error or list wins when several apply.
                        SettingSection.DEVICE -> {
                            val page = uiState.devicePage
                            item(key = "shop_device_title") {
                                // While loading the action has no handler, so refresh cannot be
                                // triggered again until loading ends.
                                SettingGroupTitle(
                                    title = stringResource(R.string.setting_equipment),
                                    subtitle = stringResource(R.string.setting_the_current_store_equipment_list_the_online_status_is_judged),
                                    actionText = stringResource(if (page.loading) R.string.setting_loading else R.string.setting_refresh),
                                    onActionClick = if (page.loading) null else onRefreshShopDevices
                                )
                            }
                            when {
                                // The spinner and the error show only while the list is empty, so
                                // devices stay shown during a reload or after a failed refresh.
                                page.loading && page.devices.isEmpty() -> item(key = "shop_device_loading") {
                                    Box(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = sdp(32)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator()
                                    }
                                }

                                !page.errorMessage.isNullOrBlank() && page.devices.isEmpty() -> item(key = "shop_device_error") {
                                    SettingPlaceholderCard(
                                        title = stringResource(R.string.setting_device_list_loading_failed),
                                        description = page.errorMessage.orEmpty()
                                    )
                                }

                                else -> {
                                    // The header card goes first, then one row per device drawn by
                                    // ShopDeviceItemContent.
                                    item(key = "shop_device_header") { SettingShopDeviceHeaderCard() }
                                    // The row content is built once per content pass from the
                                    // whole page and callbacks, then called with the item scope
                                    // and the index for each row.
                                    val rowContent = ShopDeviceItemContent(
                                        page.devices,
                                        page,
                                        onShopDeviceSetMaster,
                                        onShopDeviceDelete,
                                        emptyList(),
                                        mutableStateOf(emptySet()),
                                        mutableStateOf(false)
                                    )
                                    // The index is part of the key, so two devices with the same
                                    // serial still get distinct keys.
                                    itemsIndexed(page.devices, key = { index, device -> "shop_device_${index}_${device.sn}" }) { index, _ ->
                                        rowContent(this, index)
                                    }
                                }
                            }
                        }

                        // Cash drawer rows go through settingRows, so only rows with an action
                        // react to taps.
                        SettingSection.CASH_DRAWER -> {
                            val page = uiState.cashDrawerPage
                            item(key = "cash_drawer_title") { SettingPageTitle(page.title) }
                            settingRows("cash_drawer", page.rows, onCashDrawerRowClick)
                        }

                        // The printer and payment terminal pages share one renderer and the same
                        // group and card callbacks; the handlers can only tell them apart by the
                        // group or card they receive.
                        SettingSection.PRINTER -> DeviceListSettingSection(
                            uiState.printerPage,
                            onDeviceGroupActionClick,
                            onDeviceCardClick,
                            onDeviceEnabledChange
                        ) {}

                        SettingSection.PAYMENT_TERMINAL -> DeviceListSettingSection(
                            uiState.paymentTerminalPage,
                            onDeviceGroupActionClick,
                            onDeviceCardClick,
                            onDeviceEnabledChange
                        ) {}

                        // The electronic scale and card reader pages only show their placeholder
                        // title and description.
                        SettingSection.ELECTRONIC_SCALE -> PlaceholderSettingSection(uiState.scalePage)

                        SettingSection.CARD_READER -> PlaceholderSettingSection(uiState.cardReaderPage)

                        SettingSection.CUSTOMER_DISPLAY -> {
                            val page = uiState.customerDisplayPage
                            item(key = "customer_display_title") { SettingPageTitle(page.title) }
                            // Modes are keyed by their option key, and a tap passes the whole mode
                            // state to onDisplayModeClick; the selected mode is shown in the
                            // accent colour.
                            items(page.displayModes, key = { "customer_display_mode_${it.optionKey.name}" }) { mode ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onDisplayModeClick(mode) }
                                        .padding(vertical = sdp(8)),
                                    verticalArrangement = Arrangement.spacedBy(sdp(6))
                                ) {
                                    Text(
                                        text = mode.title,
                                        color = if (mode.selected) Color(0xFFFF5C00) else Color(0xFF364153),
                                        fontSize = ssp(24),
                                        fontWeight = FontWeight.Medium
                                    )
                                    Text(text = mode.description, color = Color(0xFF9CA3AF), fontSize = ssp(18))
                                }
                            }
                            item(key = "customer_display_notice_title") {
                                SettingGroupTitle(page.notice.title)
                            }
                            // Notice lines have no explicit key, so the list keys them by
                            // position.
                            items(page.notice.lines) { notice ->
                                Text(text = notice, color = Color(0xFF6B7280), fontSize = ssp(20))
                            }
                        }

                        SettingSection.ABOUT -> {
                            val page = uiState.aboutPage
                            item(key = "about_title") { SettingPageTitle(page.title) }
                            settingRows("about", page.rows, onAboutRowClick)
                        }

                        else -> Unit
                    }
                }
            }
        }
    )
}

/**
 * Adds an option group as a heading (title plus description as subtitle) followed by one tappable
 * text per option; the selected option is drawn in the accent colour. Keys join keyPrefix and the
 * option key name, so each prefix must be used only once per page.
 */
private fun LazyListScope.settingOptions(
    keyPrefix: String,
    group: SettingOptionGroupUiState,
    onOptionClick: (SettingOptionKey) -> Unit
) {
    item(key = "${keyPrefix}_title") {
        SettingGroupTitle(title = group.title, subtitle = group.description)
    }
    items(group.options, key = { "${keyPrefix}_${it.optionKey.name}" }) { option ->
        Text(
            text = option.label,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOptionClick(option.optionKey) }
                .padding(vertical = sdp(8)),
            color = if (option.selected) Color(0xFFFF5C00) else Color(0xFF364153),
            fontSize = ssp(22)
        )
    }
}

/**
 * Takes the preview default state and replaces its titles, subtitles and labels with strings from
 * the context's resources, so every page starts localized before live values are added. Rows go
 * through localized(), which picks a title from the row action; some rows then get a further title
 * or subtitle override.
 */
private fun localizedSettingScreenUiState(context: Context): SettingScreenUiState {
    val defaults = SettingPreviewDataKt.previewSettingScreenUiState
    val navigationItems = localizedSettingNavigationItems(context)
    val localizedGeneralPage = defaults.generalPage
    val localizedAboutPage = defaults.aboutPage
    val localizedCustomerDisplayPage = defaults.customerDisplayPage
    val localizedKdsPage = defaults.kdsPage
    val localizedBusinessPage = defaults.businessPage
    val businessSyncRow = localizedBusinessPage.syncRow
    val businessTableRangeGroup = localizedBusinessPage.tableRangeGroup
    val businessSourceGroup = localizedBusinessPage.sourceGroup
    // Option labels come from labelResId, so every option key in these groups must have a mapping
    // there.
    val generalPage = localizedGeneralPage.copy(
        title = context.getString(R.string.setting_general_settings),
        topRows = localizedGeneralPage.topRows.map { it.localized(context) },
        fontSizeGroup = localizedGeneralPage.fontSizeGroup.copy(
            title = context.getString(R.string.setting_font_size),
            description = context.getString(R.string.setting_some_interfaces_may_display_abnormally_under_extremely_large_fonts_so),
            options = localizedGeneralPage.fontSizeGroup.options.map { it.copy(label = context.getString(labelResId(it.optionKey))) }
        ),
        cardBackgroundGroup = localizedGeneralPage.cardBackgroundGroup.copy(
            title = context.getString(R.string.setting_card_background),
            options = localizedGeneralPage.cardBackgroundGroup.options.map { it.copy(label = context.getString(labelResId(it.optionKey))) }
        ),
        middleRows = localizedGeneralPage.middleRows.map { it.localized(context) },
        actionRows = localizedGeneralPage.actionRows.map { it.localized(context) }
    )
    val businessPage = localizedBusinessPage.copy(
        title = context.getString(R.string.setting_business),
        basicGroupTitle = context.getString(R.string.setting_basic_info),
        basicRows = localizedBusinessPage.basicRows.mapIndexed { index, row ->
            if (index == 1) row.copy(title = context.getString(R.string.setting_system_service)) else row.localized(context)
        },
        orderGroupTitle = context.getString(R.string.setting_ordering),
        areaRow = localizedBusinessPage.areaRow.localized(context).copy(
            subtitle = context.getString(R.string.setting_after_selecting_the_table_page_will_only_display_tables_in)
        ),
        sourceGroup = businessSourceGroup.copy(
            title = context.getString(R.string.setting_order_source),
            options = businessSourceGroup.options.map { it.copy(label = context.getString(labelResId(it.optionKey))) }
        ),
        tableRangeGroup = businessTableRangeGroup.copy(
            title = context.getString(R.string.setting_mobile_table_order_range),
            options = businessTableRangeGroup.options.map { it.copy(label = context.getString(labelResId(it.optionKey))) }
        ),
        voicePromptRow = localizedBusinessPage.voicePromptRow.localized(context),
        syncGroupTitle = context.getString(R.string.core_common_sync),
        syncRow = if (context.resources.getBoolean(R.bool.standalone_dining_queue)) {
            businessSyncRow.copy(subtitle = null, rowAction = SettingRowAction.REFRESH_WAITLIST_DATA).localized(context)
        } else {
            businessSyncRow.localized(context).copy(
                subtitle = context.getString(R.string.setting_sync_store_configuration_from_management)
            )
        },
        dataResetGroupTitle = context.getString(R.string.setting_business_data_reset_group),
        dataResetRow = localizedBusinessPage.dataResetRow.localized(context).copy(
            subtitle = context.getString(R.string.setting_business_data_reset_row_description)
        ),
        tableResetRow = localizedBusinessPage.tableResetRow.localized(context).copy(
            subtitle = context.getString(R.string.setting_table_data_reset_row_description)
        ),
    )
    val kdsPage = localizedKdsPage.copy(
        title = context.getString(R.string.setting_timeout_settings),
        timeoutGroupDescription = context.getString(R.string.setting_default_timeout_for_all_orders),
        aboutToTimeoutRow = localizedKdsPage.aboutToTimeoutRow.localized(context),
        timeoutRow = localizedKdsPage.timeoutRow.localized(context).copy(title = context.getString(R.string.core_common_overdue)),
        seriousTimeoutRow = localizedKdsPage.seriousTimeoutRow.localized(context).copy(title = context.getString(R.string.setting_critical_timeout)),
        stationGroupTitle = context.getString(R.string.setting_station_settings),
        workModeRow = localizedKdsPage.workModeRow.localized(context),
        stationRow = localizedKdsPage.stationRow.localized(context).copy(title = context.getString(R.string.setting_kitchen_station)),
        voicePromptRow = localizedKdsPage.voicePromptRow.localized(context),
        mergeSameDishRow = localizedKdsPage.mergeSameDishRow.localized(context),
        orderTimeRangeRow = localizedKdsPage.orderTimeRangeRow.localized(context),
        stallBindingRow = localizedKdsPage.stallBindingRow.localized(context),
        localSoldOutRow = localizedKdsPage.localSoldOutRow.localized(context),
    )
    // The customer display page is rebuilt rather than copied, so its notice always comes from
    // displayContentNotice.
    val customerDisplayPage = CustomerDisplaySettingPageUiState(
        context.getString(R.string.setting_customer_display),
        localizedCustomerDisplayPage.displayModes.map { option ->
            val (titleRes, descriptionRes) = when (option.optionKey) {
                SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT -> R.string.setting_items_order to R.string.setting_suitable_for_large_size_guest_display_screens
                SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY -> R.string.setting_ads_only to R.string.setting_show_welcome_or_ads_while_idle
                SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY -> R.string.setting_order_only to R.string.setting_suitable_for_small_size_customer_display_screens
            }
            option.copy(
                title = context.getString(titleRes),
                description = context.getString(descriptionRes)
            )
        },
        displayContentNotice(context)
    )
    val aboutPage = AboutSettingPageUiState(
        context.getString(R.string.core_common_about),
        localizedAboutPage.rows.mapIndexed { index, row ->
            val titleRes = when (index) {
                0 -> R.string.core_common_model
                3 -> R.string.core_common_bluetooth
                5 -> R.string.core_common_app_version
                6 -> R.string.core_common_firmware
                7 -> R.string.core_common_check_updates
                else -> null
            }
            titleRes?.let { row.copy(title = context.getString(it)) } ?: row
        }
    )

    // Only the listed pages are replaced; the device, printer, cash drawer and payment terminal
    // pages, among others, keep their default values here.
    return defaults.copy(
        navigationItems = navigationItems,
        generalPage = generalPage,
        businessPage = businessPage,
        kdsPage = kdsPage,
        customerDisplayPage = customerDisplayPage,
        aboutPage = aboutPage,
        scalePage = PlaceholderSettingPageUiState(
            context.getString(R.string.setting_electronic_scale),
            context.getString(R.string.setting_design_unavailable)
        ),
        cardReaderPage = PlaceholderSettingPageUiState(
            context.getString(R.string.core_common_card_reader),
            context.getString(R.string.setting_design_unavailable)
        ),
    )
}

/**
 * Builds the customer display notice: a heading plus three fixed description lines, always in this
 * order.
 */
private fun displayContentNotice(context: Context): SettingInfoNoticeUiState =
    SettingInfoNoticeUiState(
        context.getString(R.string.setting_display_content),
        listOf(
            context.getString(R.string.setting_regular_ordering_detailed_verification_information_including_dish_name_o),
            context.getString(R.string.setting_member_information_when_checking_members_the_customer_display_screen_wil),
            context.getString(R.string.setting_qr_payment_when_customers_choose_qr_payment_the_display_automatically)
        )
    )

/**
 * Produces the full screen state for one frame of settings. All pages start from the localized
 * defaults; the navigation list, about page, payment terminal page, auto table clear setting and
 * the passed device, printer and cash drawer pages are always filled in. Live values for the
 * business, customer display, KDS and general pages are applied only when that page is the
 * selected section, so the other pages keep their defaults until they are selected.
 */
fun buildSettingScreenUiState(
    context: Context,
    selectedSection: SettingSection,
    fontScaleLevel: AppFontScaleLevel,
    cardBackgroundLevel: AppCardBackgroundLevel,
    generalSystemSummary: SettingGeneralSystemSummaryUiState,
    aboutDeviceInfo: SettingAboutDeviceInfoUiState,
    kdsTimeoutSettings: KdsTimeoutSettings,
    kdsStationSettings: KdsStationSettings,
    selectedOrderSourceOptions: Set<SettingOptionKey>,
    tableDisplayAreaSettings: TableDisplayAreaSettings,
    tableDisplayAreaSummary: String,
    orderVoicePromptEnabled: Boolean,
    orderFlowSettings: ShopOrderFlowSettings,
    customerDisplayMode: CustomerDisplayContentMode,
    devicePage: SettingShopDevicePageUiState,
    printerPage: DeviceListSettingPageUiState,
    cashDrawerPage: CashDrawerSettingPageUiState,
    pendingRecoveryTaskCount: Int,
    appScreenLockEnabled: Boolean,
    showKdsSettings: Boolean,
    showCashDrawerSettings: Boolean,
    showCustomerDisplaySettings: Boolean,
    supportsAutoTableClear: Boolean,
    showDataReset: Boolean,
    canTapBusinessOnlineStatus: Boolean,
    hasAppUpdate: Boolean,
): SettingScreenUiState {
    val localizedState = localizedSettingScreenUiState(context)
    var customerDisplayPage = localizedState.customerDisplayPage
    var businessPage = localizedState.businessPage
    var generalPage = localizedState.generalPage
    var kdsPage = localizedState.kdsPage
    val deviceType = generalSystemSummary.deviceType
    val deviceTypeResolved = generalSystemSummary.deviceTypeResolved
    // The printer entry is shown only for a resolved, non-server device type; KDS, cash drawer and
    // customer display entries follow the passed flags.
    val navigationItems = visibleSettingNavigationItems(
        context,
        showKdsSettings,
        showCashDrawerSettings,
        showCustomerDisplaySettings,
        supportsPrinterSettings(deviceType, deviceTypeResolved)
    )
    // Null when auto table clear is not supported, so the state carries no such setting at all for
    // those devices.
    val autoTableClear = if (supportsAutoTableClear) {
        AutoTableClearSettingUiState(orderFlowSettings.autoTableClearDelayMinutes, orderFlowSettings.autoTableClearEnabled)
    } else {
        null
    }
    val localizedAboutPage = localizedState.aboutPage
    // The update row is found by its action and only gets a chevron when an update exists; the
    // other rows are filled by position, so rows 0 to 6 must be model, serial number, WLAN MAC,
    // Bluetooth MAC, IP, app version and firmware in that order.
    val aboutPage = AboutSettingPageUiState(
        localizedAboutPage.title,
        localizedAboutPage.rows.mapIndexed { index, row ->
            if (row.rowAction == SettingRowAction.CHECK_APP_UPDATE) {
                row.copy(showChevron = hasAppUpdate)
            } else {
                when (index) {
                    0 -> row.copy(valueText = aboutDeviceInfo.model)
                    1 -> row.copy(valueText = aboutDeviceInfo.serialNumber)
                    2 -> row.copy(valueText = aboutDeviceInfo.wlanMacAddress)
                    3 -> row.copy(valueText = aboutDeviceInfo.bluetoothMacAddress)
                    4 -> row.copy(valueText = aboutDeviceInfo.ipAddress)
                    5 -> row.copy(valueText = aboutDeviceInfo.appVersion)
                    6 -> row.copy(valueText = aboutDeviceInfo.firmwareVersion)
                    else -> row
                }
            }
        }
    )
    // The payment terminal page is built fresh on every call with two groups (EDC and smart scan
    // terminals) that both have empty device lists, so only their empty texts appear.
    val paymentTerminalPage = DeviceListSettingPageUiState(
        context.getString(R.string.core_common_payment_terminal),
        listOf(
            SettingDeviceGroupUiState(
                SettingDeviceGroupKey.PAYMENT_EDC,
                "EDC",
                context.getString(R.string.setting_ui_terminal_setup_unavailable),
                context.getString(R.string.setting_ui_add_edc),
                emptyList(),
                context.getString(R.string.setting_ui_no_edc_terminals)
            ),
            SettingDeviceGroupUiState(
                SettingDeviceGroupKey.PAYMENT_SMART_SCAN,
                context.getString(R.string.setting_ui_smart_scan_terminal),
                context.getString(R.string.setting_ui_scan_terminal_setup_unavailable),
                context.getString(R.string.setting_ui_add_terminal),
                emptyList(),
                context.getString(R.string.setting_ui_no_scan_terminals)
            )
        ),
        true,
        null
    )
    if (selectedSection == SettingSection.BUSINESS) {
        // Ordering settings need a resolved device type that is neither KDS nor dining queue; an
        // unresolved type hides them too.
        val orderingVisible = deviceTypeResolved &&
            deviceType != BackendDeviceType.KDS &&
            deviceType != BackendDeviceType.DINING_QUEUE
        val basicRows = businessPage.basicRows.mapIndexed { index, row ->
            when (index) {
                0 -> {
                    val fixedDevicePurpose = context.resources.getBoolean(R.bool.ad_fixed_device_purpose)
                    // Only a resolved, non-host device without a fixed purpose may switch its type.
                    val canSwitchDeviceType = !fixedDevicePurpose &&
                        deviceTypeResolved &&
                        deviceType != null &&
                        deviceType != BackendDeviceType.DINING_QUEUE &&
                        generalSystemSummary.isHost == false
                    // When switching is not allowed the row is disabled, loses its chevron and has
                    // no action, so settingRows gives it no click handler.
                    row.copy(
                        valueText = generalSystemSummary.deviceTypeText,
                        enabled = canSwitchDeviceType,
                        showChevron = canSwitchDeviceType,
                        rowAction = if (canSwitchDeviceType) SettingRowAction.SWITCH_DEVICE_TYPE else null
                    )
                }

                // The service status tone follows the three-state online flag: true shows success,
                // false shows a warning, and null (not known yet) shows normal.
                1 -> row.copy(
                    statusText = generalSystemSummary.deviceServiceStatusText,
                    statusTone = when (generalSystemSummary.deviceServiceOnline) {
                        true -> SettingStatusTone.SUCCESS
                        false -> SettingStatusTone.WARNING
                        null -> SettingStatusTone.NORMAL
                    },
                    rowAction = if (canTapBusinessOnlineStatus) SettingRowAction.TAP_BUSINESS_ONLINE_STATUS else null
                )

                2 -> row.copy(valueText = generalSystemSummary.deviceNameText)
                else -> row
            }
        }
        // No selected area ids means the whole table range is shown; any selected id picks the
        // selected-areas-only option.
        val selectedTableRange = if (tableDisplayAreaSettings.selectedAreaIds.isEmpty()) {
            SettingOptionKey.TABLE_RANGE_ALL
        } else {
            SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY
        }
        businessPage = businessPage.copy(
            basicRows = basicRows,
            showOrderingSettings = orderingVisible,
            areaRow = businessPage.areaRow.copy(
                valueText = tableDisplayAreaSummary.ifBlank { context.getString(R.string.core_common_all_areas) }
            ),
            sourceGroup = businessPage.sourceGroup.copy(
                options = businessPage.sourceGroup.options.map { it.copy(selected = it.optionKey in selectedOrderSourceOptions) }
            ),
            tableRangeGroup = businessPage.tableRangeGroup.copy(
                options = businessPage.tableRangeGroup.options.map { it.copy(selected = it.optionKey == selectedTableRange) }
            ),
            showTableRangeGroup = SettingOptionKey.ORDER_SOURCE_ALL in selectedOrderSourceOptions ||
                SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER in selectedOrderSourceOptions,
            voicePromptRow = businessPage.voicePromptRow.copy(switchChecked = orderVoicePromptEnabled),
            showDataResetAction = showDataReset,
        )
    }
    // Marks as selected the single mode whose content mode equals customerDisplayMode and clears
    // the others.
    if (selectedSection == SettingSection.CUSTOMER_DISPLAY) {
        customerDisplayPage = CustomerDisplaySettingPageUiState(
            customerDisplayPage.title,
            customerDisplayPage.displayModes.map { option ->
                val mode = when (option.optionKey) {
                    SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT -> CustomerDisplayContentMode.COMBINED_CONTENT
                    SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY -> CustomerDisplayContentMode.AD_ONLY
                    SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY -> CustomerDisplayContentMode.ORDER_ONLY
                }
                option.copy(selected = mode == customerDisplayMode)
            },
            displayContentNotice(context)
        )
    }
    if (selectedSection == SettingSection.KDS) {
        // Labels follow the enum declaration order, not the order of the stored set, and are
        // joined with " / ". For example, a set holding PASS and PREP gives the prep label, then
        // the pass label. An empty set yields the not-configured text.
        val workModeText = KdsWorkResponsibility.entries
            .filter { it in kdsStationSettings.workResponsibilities }
            .map { responsibility ->
                context.getString(
                    when (responsibility) {
                        KdsWorkResponsibility.PREP -> R.string.core_common_prep
                        KdsWorkResponsibility.MAKE -> R.string.core_make
                        KdsWorkResponsibility.PASS -> R.string.core_pass_the_dishes
                    }
                )
            }
            .joinToString(" / ")
            .ifBlank { context.getString(R.string.core_common_not_configured) }
        val boundStallIds = kdsStationSettings.boundStallIds
        val stallBindingText = when (kdsStationSettings.stallBindingMode) {
            KdsStallBindingMode.ALL -> context.getString(R.string.core_common_all_stations)
            // PARTIAL with no bound stalls shows the plain label. Otherwise the count is
            // formatted in, for example 3 bound stalls.
            KdsStallBindingMode.PARTIAL -> if (boundStallIds.isEmpty()) {
                context.getString(R.string.core_common_selected_stations)
            } else {
                context.getString(R.string.setting_selected_stations_format, boundStallIds.size)
            }
        }
        // Each timeout is formatted through the minutes format string with its own value.
        kdsPage = kdsPage.copy(
            aboutToTimeoutRow = kdsPage.aboutToTimeoutRow.copy(
                valueText = context.getString(R.string.setting_min_format, kdsTimeoutSettings.aboutToTimeoutMinutes)
            ),
            timeoutRow = kdsPage.timeoutRow.copy(
                valueText = context.getString(R.string.setting_min_format, kdsTimeoutSettings.timeoutMinutes)
            ),
            seriousTimeoutRow = kdsPage.seriousTimeoutRow.copy(
                valueText = context.getString(R.string.setting_min_format, kdsTimeoutSettings.seriousTimeoutMinutes)
            ),
            workModeRow = kdsPage.workModeRow.copy(valueText = workModeText),
            stationRow = kdsPage.stationRow.copy(valueText = generalSystemSummary.deviceNameText),
            voicePromptRow = kdsPage.voicePromptRow.copy(switchChecked = kdsStationSettings.voicePromptEnabled),
            mergeSameDishRow = kdsPage.mergeSameDishRow.copy(switchChecked = kdsStationSettings.mergeSameDishEnabled),
            orderTimeRangeRow = kdsPage.orderTimeRangeRow.copy(valueText = kdsStationSettings.localizedOrderTimeRangeText(context)),
            stallBindingRow = kdsPage.stallBindingRow.copy(valueText = stallBindingText),
            localSoldOutRow = kdsPage.localSoldOutRow.copy(switchChecked = kdsStationSettings.allowLocalSoldOut),
        )
    }
    if (selectedSection == SettingSection.GENERAL) {
        // The recovery row is built here rather than taken from the defaults, and always has an
        // action so it is always tappable.
        val recoveryRow = SettingRowUiState(
            title = context.getString(R.string.setting_recovery),
            subtitle = context.getString(R.string.setting_order_sync),
            valueText = if (pendingRecoveryTaskCount > 0) {
                context.getString(R.string.setting_pending_format, pendingRecoveryTaskCount)
            } else {
                context.getString(R.string.setting_no_pending_tasks)
            },
            enabled = true,
            rowAction = SettingRowAction.OPEN_RECOVERY_TASKS,
        )
        generalPage = generalPage.copy(
            showBackgroundSettings = generalSystemSummary.supportsBackgroundSettings,
            topRows = generalPage.topRows.map { row ->
                when (row.rowAction) {
                    SettingRowAction.OPEN_SOUND -> row.copy(valueText = generalSystemSummary.soundValueText)
                    SettingRowAction.OPEN_NETWORK -> row.copy(valueText = generalSystemSummary.networkValueText)
                    SettingRowAction.OPEN_LANGUAGE -> row.copy(valueText = generalSystemSummary.languageValueText)
                    else -> row
                }
            },
            fontSizeGroup = generalPage.fontSizeGroup.copy(
                options = generalPage.fontSizeGroup.options.map { option ->
                    val selected = when (fontScaleLevel) {
                        AppFontScaleLevel.DEFAULT -> option.optionKey == SettingOptionKey.FONT_SIZE_DEFAULT
                        AppFontScaleLevel.LARGE -> option.optionKey == SettingOptionKey.FONT_SIZE_LARGE
                        AppFontScaleLevel.EXTRA_LARGE -> option.optionKey == SettingOptionKey.FONT_SIZE_EXTRA_LARGE
                    }
                    option.copy(selected = selected)
                }
            ),
            cardBackgroundGroup = generalPage.cardBackgroundGroup.copy(
                options = generalPage.cardBackgroundGroup.options.map {
                    it.copy(selected = it.optionKey.cardBackgroundLevel == cardBackgroundLevel)
                }
            ),
            middleRows = generalPage.middleRows.map { row ->
                when (row.rowAction) {
                    SettingRowAction.OPEN_DISPLAY -> row.copy(valueText = generalSystemSummary.brightnessValueText)
                    SettingRowAction.OPEN_NETWORK_CONFIG -> row.copy(valueText = generalSystemSummary.networkEnvironmentValueText)
                    else -> row
                }
            },
            actionRows = listOf(recoveryRow) + generalPage.actionRows.map { row ->
                if (row.rowAction == SettingRowAction.TOGGLE_APP_SCREEN_LOCK) row.copy(switchChecked = appScreenLockEnabled) else row
            },
        )
    }
    return localizedState.copy(
        navigationItems = navigationItems,
        generalPage = generalPage,
        businessPage = businessPage,
        kdsPage = kdsPage,
        devicePage = devicePage,
        printerPage = printerPage,
        cashDrawerPage = cashDrawerPage,
        paymentTerminalPage = paymentTerminalPage,
        customerDisplayPage = customerDisplayPage,
        aboutPage = aboutPage,
        tableClearSettings = autoTableClear,
    )
}

/**
 * Starts a new printer dialog in CREATE mode with no id, an empty name, USB connection, the paper
 * spec for the output type and the default front desk and kitchen scenes, then lets
 * withUsbDefaults enable and fill the scenes for the device type.
 */
fun create(outputType: PrinterOutputType, deviceType: BackendDeviceType?): PrinterConfigDialogUiState =
    withUsbDefaults(
        PrinterConfigDialogUiState(
            printerId = null,
            mode = PrinterConfigDialogMode.CREATE,
            outputType = outputType,
            printerName = "",
            connectionMethod = PrinterConnectionMethodOption.USB,
            paperSpec = defaultPaperSpecForOutputType(outputType),
            frontDeskScene = PrinterRuntimeDefaults.frontDeskScene,
            kitchenScene = PrinterRuntimeDefaults.kitchenScene,
        ),
        deviceType
    )

/**
 * Reads the device type from the order sync service's current local runtime state. With no
 * online-store provider, or no runtime state, the code passed to BackendDeviceType.fromValue is
 * null.
 */
fun currentDeviceType(): BackendDeviceType? {
    val info = if (CoreDeviceOnlineStore.provider != null) {
        // The runtime info is assembled in full, but only its device type code is used for the
        // result.
        OrderSyncTaskService.currentLocalRuntimeState()?.let { state ->
            CoreLocalDeviceRuntimeInfo(
                state.shopId,
                state.bindingGeneration,
                state.sn,
                state.displayName,
                state.deviceType.toBackendDeviceType(),
                if (state.isHost != null && state.roleReady) state.isHost else null,
                state.roleReady,
                state.serviceOnline
            )
        }
    } else {
        null
    }
    return BackendDeviceType.fromValue(info?.deviceTypeCode)
}

/**
 * Receipts default to 80 mm paper, labels to 40x60, and an unknown output type falls back to the
 * receipt default.
 */
fun defaultPaperSpecForOutputType(outputType: PrinterOutputType): PrinterPaperSpecOption =
    when (outputType) {
        PrinterOutputType.RECEIPT -> PrinterPaperSpecOption.RECEIPT_80
        PrinterOutputType.LABEL -> PrinterPaperSpecOption.LABEL_40_X_60
        PrinterOutputType.UNKNOWN -> PrinterPaperSpecOption.RECEIPT_80
    }

/**
 * Lists the printers the user can pick for an output type and connection method. Built-in,
 * Ethernet and Wi-Fi have nothing to discover and return an empty list; USB and Bluetooth read the
 * current system devices on each call, so the result can change between calls. toDevice calls this
 * again to resolve the chosen option key.
 */
@SuppressLint("MissingPermission")
fun deviceOptions(
    context: Context,
    outputType: PrinterOutputType,
    connectionMethod: PrinterConnectionMethodOption
): List<PrinterDeviceOption> {
    // An unknown output type offers no devices for any connection method.
    if (outputType == PrinterOutputType.UNKNOWN) return emptyList()
    return when (connectionMethod) {
        PrinterConnectionMethodOption.BUILT_IN,
        PrinterConnectionMethodOption.ETHERNET,
        PrinterConnectionMethodOption.WIFI -> emptyList()

        PrinterConnectionMethodOption.USB -> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            // USB devices are kept only if they are not built-in aliases, expose a writable
            // interface and are recognised as printers. Devices sharing vendor and product id
            // collapse into one entry, and the list is sorted by product name, then vendor id,
            // then product id.
            val printers = if (usbManager == null) {
                emptyList()
            } else {
                (usbManager.deviceList ?: emptyMap()).values
                    .filter { !it.isBuiltInAlias() }
                    .filter { it.findWritableInterface() != null }
                    .map { it.toDeviceInfo() }
                    .filter { isPrinter(it) }
                    .distinctBy { it.vendorId to it.productId }
                    .sortedWith(
                        compareBy<UsbPrinterDeviceInfo>(
                            { it.productName.orEmpty() },
                            { it.vendorId },
                            { it.productId }
                        )
                    )
            }
            printers.map { info ->
                val vendorId = info.vendorId
                val productId = info.productId
                // The name falls back from product name to manufacturer name to a generic text.
                // For example, vendor 1234 and product 5678 with both names blank give "USB
                // Printer 1234:5678".
                val name = info.productName.orEmpty().ifBlank {
                    info.manufacturerName.orEmpty().ifBlank { "USB Printer $vendorId:$productId" }
                }
                // The option key is built only from vendor and product id, so 1234 and 5678 give
                // "usb_1234_5678"; this key is what toDevice matches against the selected device
                // key.
                PrinterDeviceOption(
                    "usb_${vendorId}_$productId",
                    name,
                    "USB / VID $vendorId / PID $productId",
                    PrinterConnectionMethodOption.USB,
                    usbVendorId = vendorId,
                    usbProductId = productId,
                    productName = info.productName,
                    rawIdentifier = info.rawIdentifier,
                )
            }
        }

        PrinterConnectionMethodOption.BLUETOOTH -> {
            // Without the Bluetooth connect check passing, no devices are listed, and a missing
            // manager or adapter also gives an empty list.
            if (!canConnectBluetooth(context)) return emptyList()
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                ?: return emptyList()
            val adapter = bluetoothManager.adapter ?: return emptyList()
            // Any exception while reading the bonded devices, as well as a null set, yields an
            // empty set.
            val bondedDevices = runCatching { adapter.bondedDevices ?: emptySet() }.getOrDefault(emptySet())
            // Only bonded devices are offered, sorted by name and then address. The key uppercases
            // the address with Locale.ROOT, so its letters do not depend on the device locale; a
            // blank name becomes "Bluetooth Printer" followed by the address.
            bondedDevices
                .sortedWith(compareBy<BluetoothDevice>({ it.name.orEmpty() }, { it.address.orEmpty() }))
                .map { device ->
                    val address = device.address.orEmpty()
                    val name = device.name.orEmpty().ifBlank { "Bluetooth Printer $address" }
                    PrinterDeviceOption(
                        "bt_" + address.uppercase(Locale.ROOT),
                        name,
                        "Bluetooth / $address",
                        PrinterConnectionMethodOption.BLUETOOTH,
                        bluetoothMacAddress = address,
                        productName = device.name,
                        rawIdentifier = "bt://$address",
                    )
                }
        }
    }
}

/**
 * Compares two serial numbers after trimming: both must be non-empty and equal, case included. For
 * example " A1 " and "A1" match, "a1" and "A1" do not, and two empty or null values never match.
 */
fun deviceSnMatchesExactly(first: String?, second: String?): Boolean {
    val normalizedFirst = first.orEmpty().trim()
    val normalizedSecond = second.orEmpty().trim()
    return normalizedFirst.isNotEmpty() && normalizedSecond.isNotEmpty() && normalizedFirst == normalizedSecond
}

/**
 * Turns the stored binding for one scene into editor state, or returns null when the config has no
 * binding for that scene. Stored rules come first in their stored order, followed by default rules
 * for document types not already present.
 */
fun findBindingUiState(
    config: PrinterDeviceConfig,
    sceneType: PrinterSceneType,
    deviceType: BackendDeviceType?
): PrinterSceneEditorUiState? {
    val binding = config.bindings.firstOrNull { it.sceneType == sceneType } ?: return null
    // Every stored rule is shown as enabled and keeps its id and copies.
    val existingRules = binding.rules.map { PrinterDocumentRuleEditorUiState(it.id, it.documentType, true, it.copies) }
    val existingTypes = existingRules.mapTo(LinkedHashSet()) { it.documentType }
    // Only cashier and kitchen scenes have default rules; other scene types add none.
    val defaultRules = when (binding.sceneType) {
        PrinterSceneType.CASHIER -> PrinterRuntimeDefaults.frontDeskScene.documentRules
        PrinterSceneType.KITCHEN -> PrinterRuntimeDefaults.kitchenScene.documentRules
        else -> emptyList()
    }
    // USB printers only get the pre-check rule added, and only on self-service receipt cashiers.
    val candidateRules = if (config.connection is PrinterConnectionConfig.Usb) {
        if (deviceType == BackendDeviceType.SELF_SERVICE &&
            config.outputType == PrinterOutputType.RECEIPT &&
            sceneType == PrinterSceneType.CASHIER
        ) {
            defaultRules.filter { it.documentType == PrinterDocumentType.PRE_CHECK }
        } else {
            emptyList()
        }
    } else {
        defaultRules
    }
    // Defaults never duplicate a stored document type. For example, stored CUSTOMER plus defaults
    // CUSTOMER and BILL give CUSTOMER (stored) then BILL (default).
    val documentRules = existingRules + candidateRules.filter { it.documentType !in existingTypes }
    return PrinterSceneEditorUiState(
        binding.id,
        binding.sceneType,
        binding.enabled,
        binding.dispatchPolicy,
        binding.splitByComboItem,
        binding.printDishCode,
        binding.printItemsMode,
        documentRules,
        binding.selectedStallIds,
        binding.kdsPrintActions
    )
}

/**
 * Maps each option key to its label resource; the default font size and default card background
 * share one label, and the when has no else, so a new key needs a branch here.
 */
@StringRes
fun labelResId(option: SettingOptionKey): Int = when (option) {
    SettingOptionKey.FONT_SIZE_DEFAULT,
    SettingOptionKey.CARD_BACKGROUND_DEFAULT -> R.string.setting_default
    SettingOptionKey.FONT_SIZE_LARGE -> R.string.setting_big
    SettingOptionKey.FONT_SIZE_EXTRA_LARGE -> R.string.setting_extra_large
    SettingOptionKey.CARD_BACKGROUND_DEEP -> R.string.setting_dark
    SettingOptionKey.CARD_BACKGROUND_DEEPEST -> R.string.setting_darkest
    SettingOptionKey.ORDER_SOURCE_ALL -> R.string.setting_all_sources
    SettingOptionKey.ORDER_SOURCE_KIOSK -> R.string.setting_device_type_self_service
    SettingOptionKey.ORDER_SOURCE_PAD -> R.string.setting_pad
    SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER -> R.string.setting_quick_order
    SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER -> R.string.setting_table_order
    SettingOptionKey.ORDER_SOURCE_THIRD_PARTY_DELIVERY -> R.string.setting_delivery
    SettingOptionKey.TABLE_RANGE_ALL -> R.string.setting_ui_all
    SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY -> R.string.setting_selected_areas_only
}

/**
 * Returns a copy whose title comes from the row action's string resource. Rows with no action, or
 * with the business online status or device serial tap actions, keep their existing title. Only
 * the screen lock row gets its subtitle replaced; all other subtitles stay as they are.
 */
fun SettingRowUiState.localized(context: Context): SettingRowUiState {
    val titleRes = when (rowAction) {
        null,
        SettingRowAction.TAP_BUSINESS_ONLINE_STATUS,
        SettingRowAction.TAP_ABOUT_DEVICE_SN -> null
        SettingRowAction.RESET_BUSINESS_DATA -> R.string.setting_business_data_reset_action
        SettingRowAction.RESET_TABLE_DATA -> R.string.setting_table_data_reset_action
        SettingRowAction.OPEN_SOUND -> R.string.core_common_sound
        SettingRowAction.OPEN_DISPLAY -> R.string.core_common_display
        SettingRowAction.OPEN_NETWORK -> R.string.core_common_network_2
        SettingRowAction.OPEN_NETWORK_CONFIG -> R.string.core_common_network_config
        SettingRowAction.OPEN_LANGUAGE -> R.string.core_common_language
        SettingRowAction.OPEN_BACKGROUND -> R.string.setting_background_title
        SettingRowAction.RESTART_DEVICE -> R.string.core_common_restart_device
        SettingRowAction.TOGGLE_APP_SCREEN_LOCK -> R.string.core_common_screen_lock
        SettingRowAction.LOCK_NOW -> R.string.core_common_lock_now
        SettingRowAction.EDIT_DEVICE_NAME -> R.string.setting_device_name
        SettingRowAction.SWITCH_DEVICE_TYPE -> R.string.setting_type
        SettingRowAction.EDIT_TABLE_AREAS -> R.string.setting_table_areas
        SettingRowAction.TOGGLE_ORDER_VOICE_PROMPT -> R.string.setting_order_voice_alert
        SettingRowAction.SYNC_STORE_CONFIG -> R.string.setting_sync_store_config
        SettingRowAction.REFRESH_WAITLIST_DATA -> R.string.setting_refresh_waitlist_data
        SettingRowAction.EDIT_KDS_TIMEOUT -> R.string.setting_about_to_time_out
        SettingRowAction.EDIT_KDS_WORK_MODE -> R.string.setting_kds_local_working_status
        SettingRowAction.EDIT_KDS_STATION_BINDING -> R.string.setting_kds_station_binding
        SettingRowAction.EDIT_KDS_STATION -> R.string.setting_kitchen_station
        SettingRowAction.TOGGLE_KDS_VOICE_PROMPT -> R.string.setting_voice_alerts
        SettingRowAction.TOGGLE_KDS_MERGE_SAME_DISH -> R.string.setting_merge_same_dishes
        SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> R.string.setting_order_display_time_range
        SettingRowAction.TOGGLE_KDS_LOCAL_SOLD_OUT -> R.string.setting_allow_local_sold_out
        SettingRowAction.OPEN_CASH_DRAWER -> R.string.core_common_open_drawer
        SettingRowAction.EDIT_SHIFT_CASH_INITIAL_AMOUNT -> R.string.setting_current_shift_cash_initial_amount
        SettingRowAction.CHECK_APP_UPDATE -> R.string.core_common_check_updates
        SettingRowAction.OPEN_RECOVERY_TASKS -> R.string.setting_recovery
    }
    val localizedSubtitle = if (rowAction == SettingRowAction.TOGGLE_APP_SCREEN_LOCK) {
        context.getString(R.string.core_common_screen_lock_description)
    } else {
        subtitle
    }
    // A null title resource keeps the current title, so the rows without a mapping pass through
    // with only the subtitle rule applied.
    return copy(title = titleRes?.let(context::getString) ?: title, subtitle = localizedSubtitle)
}

/**
 * Localizes the fixed navigation list by section while keeping each item's section and icon. The
 * KDS entry maps to null and is returned unchanged, so its title stays as in the source list.
 */
fun localizedSettingNavigationItems(context: Context): List<SettingNavigationItemUiState> =
    SettingNavigationDataKt.settingNavigationItems.map { item ->
        val titleRes = when (item.section) {
            SettingSection.GENERAL -> R.string.setting_general_settings
            SettingSection.BUSINESS -> R.string.setting_business
            SettingSection.KDS -> null
            SettingSection.DEVICE -> R.string.setting_equipment
            SettingSection.PRINTER -> R.string.core_common_printer
            SettingSection.CASH_DRAWER -> R.string.core_common_cash_drawer
            SettingSection.PAYMENT_TERMINAL -> R.string.core_common_payment_terminal
            SettingSection.ELECTRONIC_SCALE -> R.string.setting_electronic_scale
            SettingSection.CARD_READER -> R.string.core_common_card_reader
            SettingSection.CUSTOMER_DISPLAY -> R.string.setting_customer_display
            SettingSection.ABOUT -> R.string.core_common_about
        }
        if (titleRes == null) {
            item
        } else {
            SettingNavigationItemUiState(item.section, context.getString(titleRes), item.iconRes)
        }
    }

/**
 * Strips every double quote, trims, uppercases with Locale.US and turns hyphens into underscores.
 * For example "\"self-service \"" becomes "SELF_SERVICE"; Locale.US keeps the uppercasing the same
 * on every device locale.
 */
fun normalizeBuildConfigValue(value: String): String =
    value.replace("\"", "").trim().uppercase(Locale.US).replace('-', '_')

/**
 * Adds one list item per row. Keys are the prefix plus the row position, so inserting or removing
 * a row shifts the keys of the rows after it, and each prefix must be used once per page.
 */
fun LazyListScope.settingRows(
    keyPrefix: String,
    rows: List<SettingRowUiState>,
    onRowClick: (SettingRowUiState) -> Unit
) {
    // Each row is the settings list row (value, status dot, switch or chevron at its end); the
    // whole row takes taps when it has an action, so rows without a value text act too.
    itemsIndexed(rows, key = { index, _ -> "${keyPrefix}_$index" }) { _, row ->
        val subtitle = row.subtitle
        SettingListRowItem(
            row = row,
            onClick = if (row.rowAction != null) ({ onRowClick(row) }) else null,
            contentBeforeTrailing = if (!subtitle.isNullOrBlank()) {
                { Text(text = subtitle, color = Color(0xFF9CA3AF), fontSize = ssp(18)) }
            } else {
                null
            }
        )
    }
}

/**
 * True only for a resolved, non-null device type other than SERVER; an unresolved type never shows
 * printer settings.
 */
fun supportsPrinterSettings(deviceType: BackendDeviceType?, deviceTypeResolved: Boolean): Boolean =
    deviceTypeResolved && deviceType != null && deviceType != BackendDeviceType.SERVER

/**
 * Only a resolved dining-queue terminal opens its settings without staff authorization, as its
 * queue page does; every other or unresolved device type keeps the authorization.
 */
fun isSettingAuthorizationExempt(deviceType: BackendDeviceType?, deviceTypeResolved: Boolean): Boolean =
    deviceTypeResolved && deviceType == BackendDeviceType.DINING_QUEUE

/**
 * Converts editor state for one scene into a stored binding. A bindingId of zero or less is
 * replaced by baseId; a rule id of zero or less becomes baseId plus its position plus one. For
 * example, baseId 1000 and two new rules give binding 1000 and rules 1001 and 1002. Each rule is
 * stored enabled, with copies raised to at least 1 and its list position as sort order.
 */
internal fun PrinterSceneEditorUiState.toBinding(printerId: Long, baseId: Long): PrinterSceneBinding {
    val resolvedBindingId = if (bindingId <= 0L) baseId else bindingId
    val rules = documentRules.mapIndexed { index, rule ->
        PrinterDocumentRule(
            if (rule.ruleId <= 0L) baseId + index + 1L else rule.ruleId,
            resolvedBindingId,
            rule.documentType,
            true,
            rule.copies.coerceAtLeast(1),
            index
        )
    }
    return PrinterSceneBinding(
        resolvedBindingId,
        printerId,
        sceneType,
        enabled,
        dispatchPolicy,
        splitByComboItem,
        printDishCode,
        printItemsMode,
        selectedStallIds,
        rules,
        kdsPrintActions
    )
}

/**
 * Builds the stored printer config from the dialog state. The connection is built-in unless a
 * non-built-in method is chosen; USB and Bluetooth look the selected key up again through
 * deviceOptions, and requireNotNull throws IllegalArgumentException when that device is no longer
 * listed. Ids for the printer, bindings and rules that are missing are taken from the current
 * time.
 */
fun toDevice(context: Context, state: PrinterConfigDialogUiState): PrinterDeviceConfig {
    var connection: PrinterConnectionConfig = PrinterConnectionConfig.BuiltIn
    val outputType = state.outputType
    val connectionMethod = state.connectionMethod
    // A new printer has no id, so the current time in milliseconds becomes its id.
    val printerId = state.printerId ?: System.currentTimeMillis()
    // Receipt specs differ only in paper width; label specs differ only in the two size numbers,
    // which match the option names, for example 40 and 30 for LABEL_40_X_30.
    val hardware = when (state.paperSpec) {
        PrinterPaperSpecOption.RECEIPT_58 -> PrinterHardwareSpec.Receipt(ReceiptPaperWidth.WIDTH_58, PaperFont.MEDIUM, true, true)
        PrinterPaperSpecOption.RECEIPT_80 -> PrinterHardwareSpec.Receipt(ReceiptPaperWidth.WIDTH_80, PaperFont.MEDIUM, true, true)
        PrinterPaperSpecOption.LABEL_40_X_30 -> PrinterHardwareSpec.Label(LabelSizeSpec(2f, 40, 30), 8, 4, 2f)
        PrinterPaperSpecOption.LABEL_50_X_30 -> PrinterHardwareSpec.Label(LabelSizeSpec(2f, 50, 30), 8, 4, 2f)
        PrinterPaperSpecOption.LABEL_50_X_40 -> PrinterHardwareSpec.Label(LabelSizeSpec(2f, 50, 40), 8, 4, 2f)
        PrinterPaperSpecOption.LABEL_40_X_50 -> PrinterHardwareSpec.Label(LabelSizeSpec(2f, 40, 50), 8, 4, 2f)
        PrinterPaperSpecOption.LABEL_40_X_60 -> PrinterHardwareSpec.Label(LabelSizeSpec(2f, 40, 60), 8, 4, 2f)
    }
    // A built-in device, or the built-in method, skips the lookup and keeps the built-in
    // connection.
    if (!state.isBuiltInDevice && connectionMethod != PrinterConnectionMethodOption.BUILT_IN) {
        val option = deviceOptions(context, outputType, connectionMethod)
            .firstOrNull { it.optionKey == state.selectedDeviceKey }
        connection = when (connectionMethod) {
            PrinterConnectionMethodOption.BUILT_IN -> connection
            PrinterConnectionMethodOption.USB -> {
                requireNotNull(option) { "Selected printer is unavailable" }
                PrinterConnectionConfig.Usb(option.usbVendorId, option.usbProductId, option.productName, option.rawIdentifier)
            }
            PrinterConnectionMethodOption.ETHERNET,
            PrinterConnectionMethodOption.WIFI -> PrinterConnectionConfig.Tcp(state.printerIp, 9100)
            PrinterConnectionMethodOption.BLUETOOTH -> {
                requireNotNull(option) { "Selected printer is unavailable" }
                PrinterConnectionConfig.Bluetooth(option.bluetoothMacAddress, option.rawIdentifier)
            }
        }
    }
    // Receipt printers get a front desk and a kitchen binding; for a KDS device the scenes first
    // take the KDS copy count through withKdsCopies. The two bindings get base ids of the current
    // time plus 1000 and plus 2000, each read separately, which keeps new binding and rule ids
    // from coinciding with the printer id.
    var bindings: List<PrinterSceneBinding> = if (outputType == PrinterOutputType.RECEIPT) {
        listOf(
            (if (state.isKdsDevice) state.withKdsCopies(state.kdsCopies).frontDeskScene else state.frontDeskScene)
                .toBinding(printerId, System.currentTimeMillis() + 1000L),
            (if (state.isKdsDevice) state.withKdsCopies(state.kdsCopies).kitchenScene else state.kitchenScene)
                .toBinding(printerId, System.currentTimeMillis() + 2000L)
        )
    } else {
        // Any other output type gets a single label binding with dispatch policy ALL and one goods
        // label rule: for a time T the binding id is T+3000, and the rule id is T+3001 with one
        // copy and sort order 0.
        val now = System.currentTimeMillis()
        val bindingId = now + 3000L
        listOf(
            PrinterSceneBinding(
                id = bindingId,
                printerId = printerId,
                sceneType = PrinterSceneType.LABEL,
                dispatchPolicy = PrintDispatchPolicy.ALL,
                rules = listOf(PrinterDocumentRule(now + 3001L, bindingId, PrinterDocumentType.LABEL_GOODS, true, 1, 0)),
            )
        )
    }
    // A blank name becomes "Printer" plus the id, for example "Printer 1700000000000".
    val printerName = state.printerName.ifBlank { "Printer $printerId" }
    // USB printers keep only the enabled scene bindings.
    if (connection is PrinterConnectionConfig.Usb) {
        bindings = bindings.filter { it.enabled }
    }
    // The printer is always stored as enabled with the dialog's output type; the final argument is
    // null.
    return PrinterDeviceConfig(printerId, printerName, true, state.outputType, connection, hardware, bindings, null)
}

/**
 * Builds the list card for one printer: a status text, a tone and a description line joining the
 * connection and paper info with " | ".
 */
fun toDeviceCardUiState(
    activity: SettingActivity,
    config: PrinterDeviceConfig,
    status: PrinterRuntimeStatus?
): SettingDeviceCardUiState {
    // A printer counts as printing only when a runtime status exists and reports that it is
    // working; a null status means not printing.
    val printing = status != null && status.isWorking
    val statusText = when {
        printing -> activity.getString(R.string.core_common_printing)
        config.enabled -> activity.getString(R.string.core_common_enabled)
        else -> activity.getString(R.string.core_common_disabled)
    }
    // The success tone appears only for an enabled printer that is not printing; a printing
    // printer shows a warning tone even when enabled.
    val statusTone = if (!printing && config.enabled) SettingStatusTone.SUCCESS else SettingStatusTone.WARNING
    // USB shows the product name, then the raw identifier, then an empty string; Bluetooth shows
    // the MAC address or an empty string; TCP shows its host.
    val connectionText = when (val connection = config.connection) {
        PrinterConnectionConfig.BuiltIn -> activity.getString(R.string.setting_connection_built_in)
        is PrinterConnectionConfig.Tcp -> "IP: ${connection.host}"
        is PrinterConnectionConfig.Usb ->
            "${activity.getString(R.string.setting_equipment)}: ${connection.productName ?: connection.rawIdentifier ?: ""}"
        is PrinterConnectionConfig.Bluetooth ->
            "${activity.getString(R.string.core_common_bluetooth)}: ${connection.macAddress ?: ""}"
        is PrinterConnectionConfig.Serial -> "${activity.getString(R.string.core_common_serial)}: ${connection.path}"
        is PrinterConnectionConfig.Unknown -> activity.getString(R.string.setting_connection_unknown)
    }
    val paper = activity.getString(R.string.core_common_paper)
    // Receipts show their width in mm; a label with no size falls back to 40x30mm, for example
    // "Paper: 40x30mm" when labelSize is null.
    val paperText = when (val hardware = config.hardware) {
        is PrinterHardwareSpec.Receipt -> "$paper: ${hardware.paperWidth.widthMm}mm"
        is PrinterHardwareSpec.Label -> {
            val labelSize = hardware.labelSize
            "$paper: ${labelSize?.widthMm ?: 40}x${labelSize?.heightMm ?: 30}mm"
        }
        PrinterHardwareSpec.Unknown -> "$paper: ${activity.getString(R.string.core_common_unknown)}"
    }
    // The id and name come straight from the config, and the enabled flag drives the card's
    // switch.
    return SettingDeviceCardUiState(
        config.id,
        config.name,
        true,
        config.enabled,
        statusText,
        statusTone,
        "$connectionText | $paperText"
    )
}

/**
 * Resolves the connection method's label through stringResource, so it can only be called from
 * composition.
 */
@Composable
fun PrinterConnectionMethodOption.toSettingLabel(): String =
    stringResource(
        when (this) {
            PrinterConnectionMethodOption.BUILT_IN -> R.string.setting_ui_built_in_connection
            PrinterConnectionMethodOption.USB -> R.string.setting_ui_usb_connection
            PrinterConnectionMethodOption.ETHERNET -> R.string.setting_ui_ethernet_connection
            PrinterConnectionMethodOption.WIFI -> R.string.setting_ui_wi_fi_connection
            PrinterConnectionMethodOption.BLUETOOTH -> R.string.setting_ui_bluetooth_connection
        }
    )

/**
 * Filters the localized navigation list for this device. Payment terminal, electronic scale and
 * card reader are always left out; KDS, printer, cash drawer and customer display only stay when
 * their flag is true; all other sections always stay.
 */
fun visibleSettingNavigationItems(
    context: Context,
    showKds: Boolean,
    showCashDrawer: Boolean,
    showCustomerDisplay: Boolean,
    showPrinter: Boolean
): List<SettingNavigationItemUiState> =
    localizedSettingNavigationItems(context).filter { item ->
        val section = item.section
        section !in setOf(SettingSection.PAYMENT_TERMINAL, SettingSection.ELECTRONIC_SCALE, SettingSection.CARD_READER) &&
            !(section == SettingSection.KDS && !showKds) &&
            !(section == SettingSection.PRINTER && !showPrinter) &&
            !(section == SettingSection.CASH_DRAWER && !showCashDrawer) &&
            !(section == SettingSection.CUSTOMER_DISPLAY && !showCustomerDisplay)
    }

/**
 * Returns the load state stored for a snapshot part, or a default-constructed state when the part
 * has no entry.
 */
internal fun localReadState(
    loadStates: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    part: SettingLocalSnapshotPart
): SettingContentLoadState = loadStates[part] ?: SettingContentLoadState()

/**
 * Returns the row unchanged once its snapshot part is read. Otherwise it shows the failed text
 * when the read failed and the pending text when not, and removes the status, switch, chevron and
 * action so the row cannot be used before its data exists.
 */
internal fun pendingPlaceholder(
    row: SettingRowUiState,
    loadStates: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    failedText: String,
    pendingText: String,
    part: SettingLocalSnapshotPart
): SettingRowUiState {
    if (localReadState(loadStates, part).hasSnapshot) return row
    return row.copy(
        valueText = if (localReadState(loadStates, part).failed) failedText else pendingText,
        statusText = null,
        enabled = false,
        showChevron = false,
        switchChecked = null,
        rowAction = null,
    )
}

/**
 * Applies the single-row rule to each row, all against the same snapshot part.
 */
internal fun pendingPlaceholder(
    rows: List<SettingRowUiState>,
    loadStates: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    failedText: String,
    pendingText: String,
    part: SettingLocalSnapshotPart
): List<SettingRowUiState> = rows.map { pendingPlaceholder(it, loadStates, failedText, pendingText, part) }

/**
 * Same rule for an option group: until its part is read, the description shows the pending or
 * failed text and all options are removed, so nothing can be selected.
 */
internal fun pendingPlaceholder(
    group: SettingOptionGroupUiState,
    loadStates: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    failedText: String,
    pendingText: String,
    part: SettingLocalSnapshotPart
): SettingOptionGroupUiState {
    if (localReadState(loadStates, part).hasSnapshot) return group
    return group.copy(
        description = if (!localReadState(loadStates, part).failed) pendingText else failedText,
        options = emptyList(),
    )
}

/**
 * Replaces the content of the shown section that comes from a local snapshot part with the
 * loading or failed text until that part has been read. Other sections are left as they are.
 */
internal fun SettingScreenUiState.withLocalReadPlaceholder(
    section: SettingSection,
    states: Map<SettingLocalSnapshotPart, SettingContentLoadState>,
    loadingText: String,
    failedText: String,
): SettingScreenUiState {
    // Both local helpers pass the texts in the order failed then loading, matching the parameter
    // order of pendingPlaceholder.
    fun rows(rows: List<SettingRowUiState>, part: SettingLocalSnapshotPart) =
        pendingPlaceholder(rows, states, failedText, loadingText, part)
    fun row(row: SettingRowUiState, part: SettingLocalSnapshotPart) =
        pendingPlaceholder(row, states, failedText, loadingText, part)
    return when (section) {
        // Only the top and middle rows depend on the system snapshot; the font, background and
        // action rows stay usable.
        SettingSection.GENERAL -> copy(
            generalPage = generalPage.copy(
                topRows = rows(generalPage.topRows, SettingLocalSnapshotPart.SYSTEM),
                middleRows = rows(generalPage.middleRows, SettingLocalSnapshotPart.SYSTEM),
            )
        )
        // Basic rows wait for the system part, the area row for the table area part, and the
        // source group and voice prompt for the business preferences part; the table range group
        // and the other rows are not masked.
        SettingSection.BUSINESS -> copy(
            businessPage = businessPage.copy(
                basicRows = rows(businessPage.basicRows, SettingLocalSnapshotPart.SYSTEM),
                areaRow = row(businessPage.areaRow, SettingLocalSnapshotPart.TABLE_AREA),
                sourceGroup = pendingPlaceholder(
                    businessPage.sourceGroup, states, failedText, loadingText,
                    SettingLocalSnapshotPart.BUSINESS_PREFERENCES
                ),
                voicePromptRow = row(businessPage.voicePromptRow, SettingLocalSnapshotPart.BUSINESS_PREFERENCES),
            )
        )
        // The three timeout rows wait for the KDS timeout part; all station rows wait for the KDS
        // station part.
        SettingSection.KDS -> copy(
            kdsPage = kdsPage.copy(
                aboutToTimeoutRow = row(kdsPage.aboutToTimeoutRow, SettingLocalSnapshotPart.KDS_TIMEOUT),
                timeoutRow = row(kdsPage.timeoutRow, SettingLocalSnapshotPart.KDS_TIMEOUT),
                seriousTimeoutRow = row(kdsPage.seriousTimeoutRow, SettingLocalSnapshotPart.KDS_TIMEOUT),
                workModeRow = row(kdsPage.workModeRow, SettingLocalSnapshotPart.KDS_STATION),
                stationRow = row(kdsPage.stationRow, SettingLocalSnapshotPart.KDS_STATION),
                voicePromptRow = row(kdsPage.voicePromptRow, SettingLocalSnapshotPart.KDS_STATION),
                mergeSameDishRow = row(kdsPage.mergeSameDishRow, SettingLocalSnapshotPart.KDS_STATION),
                orderTimeRangeRow = row(kdsPage.orderTimeRangeRow, SettingLocalSnapshotPart.KDS_STATION),
                stallBindingRow = row(kdsPage.stallBindingRow, SettingLocalSnapshotPart.KDS_STATION),
                localSoldOutRow = row(kdsPage.localSoldOutRow, SettingLocalSnapshotPart.KDS_STATION),
            )
        )
        SettingSection.CASH_DRAWER -> copy(
            cashDrawerPage = cashDrawerPage.copy(
                rows = rows(cashDrawerPage.rows, SettingLocalSnapshotPart.CASH_DRAWER),
            )
        )
        SettingSection.CUSTOMER_DISPLAY -> {
            // Before the snapshot exists no display mode can be picked.
            if (localReadState(states, SettingLocalSnapshotPart.CUSTOMER_DISPLAY).hasSnapshot) this
            else copy(customerDisplayPage = customerDisplayPage.copy(displayModes = emptyList()))
        }
        // All about rows wait for the about part, including the update check row.
        SettingSection.ABOUT -> copy(
            aboutPage = aboutPage.copy(
                rows = rows(aboutPage.rows, SettingLocalSnapshotPart.ABOUT),
            )
        )
        else -> this
    }
}

/**
 * Fills the front desk and kitchen scenes from the default bindings for the device type and output
 * type. A scene with a matching default binding is enabled and takes that binding's settings; a
 * scene without one is disabled. With a null device type there are no defaults, so both scenes end
 * up disabled.
 */
fun withUsbDefaults(state: PrinterConfigDialogUiState, deviceType: BackendDeviceType?): PrinterConfigDialogUiState {
    val defaultBindings = deviceType?.let { bindings(0L, it, state.outputType) } ?: emptyList()

    fun scene(scene: PrinterSceneEditorUiState): PrinterSceneEditorUiState {
        val binding = defaultBindings.firstOrNull { it.sceneType == scene.sceneType }
            ?: return scene.copy(enabled = false)
        return scene.copy(
            enabled = true,
            dispatchPolicy = binding.dispatchPolicy,
            splitByComboItem = binding.splitByComboItem,
            printDishCode = binding.printDishCode,
            printItemsMode = binding.printItemsMode,
            documentRules = binding.rules.map { PrinterDocumentRuleEditorUiState(0L, it.documentType, true, it.copies) },
            selectedStallIds = binding.selectedStallIds,
            kdsPrintActions = binding.kdsPrintActions,
        )
    }

    return state.copy(
        frontDeskScene = scene(state.frontDeskScene),
        kitchenScene = scene(state.kitchenScene),
    )
}

/**
 * Paper labels are plain text without resources, so this works outside composition and reads the
 * same in every language.
 */
fun PrinterPaperSpecOption.toSettingLabel(): String = when (this) {
    PrinterPaperSpecOption.RECEIPT_58 -> "58mm"
    PrinterPaperSpecOption.RECEIPT_80 -> "80mm"
    PrinterPaperSpecOption.LABEL_40_X_30 -> "40x30mm"
    PrinterPaperSpecOption.LABEL_50_X_30 -> "50x30mm"
    PrinterPaperSpecOption.LABEL_50_X_40 -> "50x40mm"
    PrinterPaperSpecOption.LABEL_40_X_50 -> "40x50mm"
    PrinterPaperSpecOption.LABEL_40_X_60 -> "40x60mm"
}

/**
 * Resolves the dispatch policy label through stringResource; it needs composition and has a branch
 * for each of the three policies.
 */
@Composable
fun PrintDispatchPolicy.toSettingLabel(): String =
    stringResource(
        when (this) {
            PrintDispatchPolicy.ALL -> R.string.setting_ui_print_total_order
            PrintDispatchPolicy.EACH -> R.string.setting_ui_each_item_separately
            PrintDispatchPolicy.ALL_EACH -> R.string.setting_ui_print_total_order_and_each_item_separately
        }
    )

/**
 * Resolves each document type's label through stringResource; the when has no else, so a new
 * document type needs its own branch here.
 */
@Composable
fun PrinterDocumentType.toSettingLabel(): String =
    stringResource(
        when (this) {
            PrinterDocumentType.CUSTOMER -> R.string.setting_ui_order_slip
            PrinterDocumentType.BILL -> R.string.setting_ui_bill
            PrinterDocumentType.REFUND -> R.string.setting_ui_refund_slip
            PrinterDocumentType.CANCEL -> R.string.setting_ui_cancel_order
            PrinterDocumentType.PRE_CHECK -> R.string.setting_ui_pre_check
            PrinterDocumentType.HANDOVER -> R.string.setting_ui_handover_sheet
            PrinterDocumentType.KITCHEN -> R.string.setting_ui_production_slip
            PrinterDocumentType.KITCHEN_CANCEL -> R.string.setting_ui_cancel_order_slip
            PrinterDocumentType.KITCHEN_DINNER_CANCEL -> R.string.setting_ui_remove_item_slip
            PrinterDocumentType.TABLE_TRANSFER -> R.string.setting_ui_table_transfer
            PrinterDocumentType.MERGE_ORDERS -> R.string.setting_ui_merge_orders
            PrinterDocumentType.MEMBER_ACTION -> R.string.setting_ui_member_action
            PrinterDocumentType.KDS_SINGLE_GOODS -> R.string.setting_ui_kds_single_goods
            PrinterDocumentType.KDS_GOODS_LIST -> R.string.setting_ui_kds_goods_list
            PrinterDocumentType.LABEL_GOODS -> R.string.setting_ui_goods_label
            PrinterDocumentType.UNKNOWN -> R.string.setting_ui_unknown_document
            PrinterDocumentType.DINING_QUEUE -> R.string.print_dining_queue
        }
    )
