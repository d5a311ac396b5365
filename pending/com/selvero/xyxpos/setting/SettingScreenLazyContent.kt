/*
 * Turns one settings section and the screen's UI state into the items of a lazy list. An instance
 * is built with the chosen section, the whole screen state and the callbacks, then called with a
 * LazyListScope. It adds title, row and group items in a fixed order for that section only. Most
 * items get a fixed string key, and shared helpers such as settingRows, DeviceListSettingSection
 * and PlaceholderSettingSection emit the repeated parts. Flags on the constructor or in the page
 * state decide which optional groups appear, and user events go back only through the passed
 * callbacks.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * Builds the items of the settings list for the currently selected [section].
 */
internal class SettingScreenLazyContent(
    private val section: SettingSection,
    private val state: SettingScreenUiState,
    private val onRowAction: (SettingRowUiState) -> Unit,
    private val onSecondaryAction: (SettingRowUiState) -> Unit,
    private val showDms: Boolean,
    private val showBackground: Boolean,
    private val onEnabledChange: (Boolean) -> Unit,
    private val onDelayMinutesSelected: (Int) -> Unit,
    private val onRefresh: () -> Unit,
    private val onDeviceSelected: (BindDeviceUiState) -> Unit,
    private val onDeviceAction: (BindDeviceUiState) -> Unit,
    private val onDeviceListAction: (BindDeviceUiState) -> Unit,
    private val onDeviceListSelected: (BindDeviceUiState) -> Unit,
    private val onPrinterAction: (DeviceListSettingPageUiState, BindDeviceUiState) -> Unit,
    private val onCustomerDisplayMode: (String) -> Unit,
) : (LazyListScope) -> Unit {

    /**
     * Because the class implements (LazyListScope) -> Unit, an instance can be passed wherever a
     * lazy list content lambda is expected. Each call only adds items to the given scope, in the
     * order the calls appear below, and that order is the on-screen order.
     */
    override fun invoke(content: LazyListScope) {
        when (section) {
            SettingSection.GENERAL -> {
                content.item(key = "general_title") {
                    SettingSectionTitle(state.generalPage.title)
                }
                content.item(key = "general_font_size") {
                    // The font size row is wired to onSecondaryAction, not onRowAction, so its
                    // clicks reach the other handler.
                    FontSizeRow(onSecondaryAction)
                }
                // Both the constructor flag and the page flag must be true; if either is false,
                // the card and home background rows are both left out together.
                if (showBackground && state.generalPage.showBackgroundSettings) {
                    content.item(key = "general_card_background") {
                        CardBackgroundRow(onSecondaryAction)
                    }
                    content.item(key = "general_home_background") {
                        HomeBackgroundRow(onRowAction)
                    }
                }
                content
                    .item(key = "general_menu_card_style") {
                        // This item takes no state from the page and is always shown in the
                        // general section.
                        MenuCardStyleSetting()
                    }
                // The three row lists are emitted in the order top, middle, action, and each call
                // passes its own prefix along with its list.
                settingRows(content, "general_top", state.generalPage.topRows, onRowAction)
                settingRows(content, "general_middle", state.generalPage.middleRows, onRowAction)
                settingRows(content, "general_action", state.generalPage.actionRows, onRowAction)
                // The DMS block comes last and is added only when the constructor's showDms flag
                // is set.
                if (showDms) {
                    content.item(key = "general_dms") {
                        DmsSettings()
                    }
                }
            }

            SettingSection.BUSINESS -> {
                content.item(key = "business_title") {
                    SettingSectionTitle(state.businessPage.title)
                }
                content.item(key = "business_basic_title") {
                    SettingGroupTitle(state.businessPage.basicTitle)
                }
                // Basic rows come after the basic group title and before the store name block.
                settingRows(content, "business_basic", state.businessPage.basicRows, onRowAction)
                content.item(key = "business_store_name") {
                    StoreNameSection()
                }
                // The spacer and title sit inside this check, so when ordering settings are hidden
                // the whole group vanishes, with no stray gap.
                if (state.businessPage.showOrderingSettings) {
                    content.item(key = "business_order_spacer") {
                        SettingVerticalSpacer(16.dp)
                    }
                    content.item(key = "business_order_title") {
                        SettingGroupTitle(state.businessPage.orderingTitle)
                    }
                    content.item(key = "business_area") {
                        // Area and voice rows send clicks to onRowAction, while source and table
                        // range rows send them to onSecondaryAction.
                        BusinessActionRow(state.businessPage.areaRow, onRowAction)
                    }
                    content.item(key = "business_source") {
                        BusinessActionRow(state.businessPage.sourceRow, onSecondaryAction)
                    }
                    // The table range row needs both showOrderingSettings and showTableRangeGroup
                    // to be true.
                    if (state.businessPage.showTableRangeGroup) {
                        content.item(key = "business_table_range") {
                            BusinessActionRow(state.businessPage.tableRangeRow, onSecondaryAction)
                        }
                    }
                    content.item(key = "business_voice") {
                        BusinessActionRow(state.businessPage.voiceRow, onRowAction)
                    }
                }
                // The table clear group appears only when tableClearSettings is non-null, and it
                // does not depend on showOrderingSettings. The captured non-null value is what the
                // section composable receives.
                state.tableClearSettings?.let { tableClearSettings ->
                    content.item(key = "table_clear_title") {
                        TableClearSettingTitle()
                    }
                    content.item(key = "table_clear_settings") {
                        TableClearSettingSection(
                            state = tableClearSettings,
                            onEnabledChange = onEnabledChange,
                            onDelayMinutesSelected = onDelayMinutesSelected,
                        )
                    }
                }
                // The sync group has no flag and is always present in the business section.
                content.item(key = "business_sync_spacer") {
                    SettingVerticalSpacer(16.dp)
                }
                content.item(key = "business_sync_title") {
                    SettingGroupTitle(state.businessPage.syncTitle)
                }
                content.item(key = "business_sync") {
                    BusinessActionRow(state.businessPage.syncRow, onRowAction)
                }
                // With the flag on, the section ends with two reset rows, and both send clicks to
                // onRowAction.
                if (state.businessPage.showDataResetAction) {
                    content.item(key = "business_data_reset_spacer") {
                        SettingVerticalSpacer(16.dp)
                    }
                    content.item(key = "business_data_reset_title") {
                        SettingGroupTitle(state.businessPage.dataManagementTitle)
                    }
                    content.item(key = "business_data_reset") {
                        BusinessActionRow(state.businessPage.dataResetRow, onRowAction)
                    }
                    content.item(key = "all_data_reset") {
                        BusinessActionRow(state.businessPage.allDataResetRow, onRowAction)
                    }
                }
            }

            SettingSection.KDS -> {
                content
                    .item(key = "kds_timeout_title") { KdsGroupTitle(state.kdsPage.timeoutTitle) }
                // The timeout rows are passed as a fixed three-element list in the order about to
                // time out, timed out, seriously timed out.
                settingRows(
                    content,
                    "kds_timeout",
                    listOf(
                        state.kdsPage.aboutToTimeoutRow,
                        state.kdsPage.timeoutRow,
                        state.kdsPage.seriousTimeoutRow
                    ),
                    onRowAction
                )
                content.item(key = "kds_station_spacer") { SettingVerticalSpacer(16.dp) }
                content.item(key = "kds_station_title") { KdsGroupTitle(state.kdsPage.stationTitle) }
                // The station group is a fixed list of seven rows, shown in the order listed.
                settingRows(
                    content,
                    "kds_station",
                    listOf(
                        state.kdsPage.workModeRow,
                        state.kdsPage.stationRow,
                        state.kdsPage.voicePromptRow,
                        state.kdsPage.mergeSameDishRow,
                        state.kdsPage.orderTimeRangeRow,
                        state.kdsPage.stallBindingRow,
                        state.kdsPage.localSoldOutRow,
                    ),
                    onRowAction
                )
                // The pickup settings group takes no page state and ends the KDS section.
                content.item(key = "kds_pickup_settings") { KdsPickupSettingsGroup() }
            }

            SettingSection.DEVICE -> {
                // The title receives onRefresh so the device list can be reloaded from the header.
                content.item(key = "shop_device_title") {
                    ShopDeviceSectionTitle(
                        page = state.devicePage,
                        onRefresh = onRefresh,
                    )
                }
                when {
                    // Only the first matching branch runs. Loading and error screens appear only
                    // while the device list is empty, so devices that are already loaded stay on
                    // screen during a refresh or after it fails. For example, loading true with
                    // three devices falls through to the else branch and shows the header plus
                    // three rows.
                    state.devicePage.loading && state.devicePage.devices.isEmpty() -> content.item(key = "shop_device_loading") {
                        ShopDeviceLoading()
                    }

                    // A null, empty or whitespace-only errorMessage does not count as an error
                    // here.
                    !state.devicePage.errorMessage.isNullOrBlank() && state.devicePage.devices.isEmpty() -> content.item(key = "shop_device_error") {
                        ShopDeviceError(
                            message = state.devicePage.errorMessage,
                        )
                    }

                    // This branch is reached only when the list is empty, nothing is loading and
                    // there is no visible error.
                    state.devicePage.devices.isEmpty() -> content.item(key = "shop_device_empty") {
                        ShopDeviceEmpty()
                    }

                    else -> {
                        content.item(key = "shop_device_header") {
                            ShopDeviceHeaderRow()
                        }
                        // The key joins the position with the current code, or the current name if
                        // the code is blank, and with the former code, or the former name. For
                        // example, index 0 with a blank currentCode, currentName "A" and
                        // formerCode "B" gives "shop_device_0_A_B". The index keeps keys distinct
                        // even when two devices share codes.
                        content.itemsIndexed(
                            items = state.devicePage.devices,
                            key = { index, device ->
                                "shop_device_${index}_${device.currentCode.ifBlank { device.currentName }}_${device.formerCode.ifBlank { device.formerName }}"
                            },
                        ) { index, device ->
                            ShopDeviceRow(
                                index = index,
                                device = device,
                                page = state.devicePage,
                                onClick = { onDeviceSelected(device) },
                                onAction = { onDeviceAction(device) },
                            )
                        }
                    }
                }
            }

            SettingSection.PRINTER -> {
                // Printers use the shared device list helper and add the receipt settings panel as
                // extra content.
                DeviceListSettingSection(
                    content = content,
                    page = state.printerPage,
                    onDeviceListAction = onDeviceListAction,
                    onDeviceListSelected = onDeviceListSelected,
                    onPrinterAction = onPrinterAction,
                    extraContent = {
                        PrinterReceiptSettingsPanel()
                    },
                )
            }

            SettingSection.CASH_DRAWER -> {
                // The cash drawer section is a title followed by its rows.
                content
                    .item(key = "cash_drawer_title") { CashDrawerSectionTitle(state.cashDrawerPage.title) }
                settingRows(content, "cash_drawer", state.cashDrawerPage.rows, onRowAction)
            }

            SettingSection.PAYMENT_TERMINAL -> {
                // Payment terminals reuse the same helper, but the printer action is a no-op and
                // there is no extra content.
                DeviceListSettingSection(
                    content = content,
                    page = state.paymentTerminalPage,
                    onDeviceListAction = onDeviceListAction,
                    onDeviceListSelected = onDeviceListSelected,
                    onPrinterAction = { _, _ -> },
                    extraContent = null,
                )
            }

            SettingSection.ELECTRONIC_SCALE -> {
                // The scale and card reader sections both go through the placeholder helper, each
                // with its own page state.
                PlaceholderSettingSection(content, state.scalePage)
            }

            SettingSection.CARD_READER -> {
                PlaceholderSettingSection(content, state.cardReaderPage)
            }

            SettingSection.CUSTOMER_DISPLAY -> {
                content.item(key = "customer_display_title") {
                    CustomerDisplaySectionTitle(state.customerDisplayPage.title)
                }
                content.item(key = "customer_display_modes") {
                    // The selected mode's String value goes straight to onCustomerDisplayMode, and
                    // the notice item always follows the options.
                    CustomerDisplayModeOptions(
                        page = state.customerDisplayPage,
                        onModeSelected = onCustomerDisplayMode,
                    )
                }
                content.item(key = "customer_display_notice") {
                    CustomerDisplayNotice()
                }
            }

            SettingSection.ABOUT -> {
                // The about section is a title followed by its rows.
                content
                    .item(key = "about_title") { AboutSectionTitle(state.aboutPage.title) }
                settingRows(content, "about", state.aboutPage.rows, onRowAction)
            }
        }
    }
}
