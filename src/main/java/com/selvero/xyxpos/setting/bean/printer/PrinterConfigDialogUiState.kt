/*
 * Holds the printer configuration dialog's state as one immutable value, so every edit produces a
 * new copy. The KDS copy count is not stored on its own: kdsCopies reads it from the kitchen
 * scene's rules, and withKdsCopies writes it into rules of both scenes.
 */
package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneType

/**
 * Only mode, outputType, printerName, connectionMethod, paperSpec and both scene editors lack
 * defaults and must be supplied.
 */
data class PrinterConfigDialogUiState(
    val printerId: Long? = null,
    val isBuiltInDevice: Boolean = false,
    val mode: PrinterConfigDialogMode,
    val step: PrinterConfigDialogStep = PrinterConfigDialogStep.BASIC_INFO,
    val outputType: PrinterOutputType,
    val printerName: String,
    val connectionMethod: PrinterConnectionMethodOption,
    val selectedDeviceKey: String? = null,
    val printerIp: String = "",
    val paperSpec: PrinterPaperSpecOption,
    val frontDeskScene: PrinterSceneEditorUiState,
    val kitchenScene: PrinterSceneEditorUiState,
    val selectedSceneType: PrinterSceneType = PrinterSceneType.CASHIER,
    val overlay: PrinterConfigDialogOverlay? = null,
    val isKdsDevice: Boolean = false,
    val kdsAutoPrintOrder: Boolean = false,
    val usbDefaultDeviceType: BackendDeviceType? = null,
) {
    /**
     * KDS 单品打印数量。
     *
     * 取后厨场景中 PrinterDocumentType.KDS_SINGLE_GOODS 单据的打印数量（限定在 1..9），没有该单据时为 1。
     */
    val kdsCopies: Int
        get() = kitchenScene.documentRules
            .firstOrNull { it.documentType == PrinterDocumentType.KDS_SINGLE_GOODS }
            ?.copies
            ?.coerceIn(1, 9)
            ?: 1

    /**
     * KDS 单品打印数量会同步到前台/后厨单据。
     */
    fun withKdsCopies(copies: Int): PrinterConfigDialogUiState {
        // Clamped to the same 1..9 range kdsCopies reads back, so 0 becomes 1 and 15 becomes 9.
        val newCopies = copies.coerceIn(1, 9)
        // Only the two scenes change; step, overlay and other fields carry over unchanged.
        return copy(
            frontDeskScene = frontDeskScene.copy(
                documentRules = frontDeskScene.documentRules.map { rule ->
                    if (rule.documentType == PrinterDocumentType.CUSTOMER) {
                        // In the front-desk scene only CUSTOMER rules take the new count.
                        rule.copy(copies = newCopies)
                    } else {
                        rule
                    }
                },
            ),
            kitchenScene = kitchenScene.copy(
                documentRules = kitchenScene.documentRules.map { rule ->
                    if (rule.documentType.ordinal == 12 ||
                        rule.documentType.ordinal == 13
                    ) {
                        // Kitchen rules are matched by their position in PrinterDocumentType, so
                        // reordering that enum changes which rules are updated; no rule is added
                        // when none match.
                        rule.copy(copies = newCopies)
                    } else {
                        rule
                    }
                },
            ),
        )
    }
}
