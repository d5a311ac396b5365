/*
 * Re-checks the selected section and the open dialogs against the latest capabilities. Sections
 * the resolved device type cannot show, and an unavailable customer display, fall back to GENERAL.
 * The printer and background dialogs close once they no longer apply.
 */
package com.selvero.xyxpos.setting

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayCapabilityState
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * 设备能力变化后，把当前分区纠正回可展示的分区，并收起不再适用的弹窗。
 */
internal suspend fun SettingActivity.syncScreenSections(
    showPrinterSettings: Boolean,
    showKdsSettings: Boolean,
    showCashDrawerSettings: Boolean,
    customerDisplayCapabilityState: MutableState<CustomerDisplayCapabilityState>,
) {
    // Only KDS, CASH_DRAWER and PRINTER map to a caller-supplied flag; every other section is
    // never hidden here.
    val hideSectionByDeviceType = generalSystemSummary.deviceTypeResolved && when (selectedSection) {
        SettingSection.KDS -> !showKdsSettings
        SettingSection.CASH_DRAWER,
        -> !showCashDrawerSettings
        SettingSection.PRINTER -> !showPrinterSettings
        else -> false
    }

    // 识别失败不等于设备不支持；未拿到明确设备类型前，禁止用假值把现有能力分区全部藏掉。
    if (hideSectionByDeviceType) {
        selectedSection = SettingSection.GENERAL
    }

    // 副屏检测完成且不可用时，不再停留在副屏分区。
    val customerDisplayCapability = customerDisplayCapabilityState.value
    if (selectedSection == SettingSection.CUSTOMER_DISPLAY &&
        customerDisplayCapability.detectionCompleted &&
        !customerDisplayCapability.available
    ) {
        selectedSection = SettingSection.GENERAL
    }

    // 当前设备不能管理该打印机时，关闭打印机弹窗。
    val printerDialog = printerDialogUiState
    if (printerDialog != null && !canManagePrinter(printerDialog.outputType)) {
        printerDialogUiState = null
    }

    // 设备类型已识别且不支持背景设置时，关闭背景图弹窗。
    if (generalSystemSummary.deviceTypeResolved &&
        generalSystemSummary.deviceType != null &&
        !generalSystemSummary.supportsBackgroundSettings
    ) {
        // A resolved but null device type leaves this dialog open, just as an unresolved one does.
        backgroundImageDialogVisible = false
    }

}
