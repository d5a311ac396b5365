/*
 * Holds one printer's binding to a print scene: whether it is enabled, how jobs are dispatched,
 * kitchen item options, chosen stalls, document rules and KDS actions.
 */
package com.selvero.xyxpos.core.print.model

/**
 * 打印机场景绑定。
 */
data class PrinterSceneBinding(
    val id: Long,
    val printerId: Long,
    val sceneType: PrinterSceneType,
    val enabled: Boolean,
    val dispatchPolicy: PrintDispatchPolicy,
    val splitByComboItem: Boolean,
    val printDishCode: Boolean,
    val printItemsMode: PrinterKitchenPrintItemsMode,
    val selectedStallIds: Set<Long>,
    val rules: List<PrinterDocumentRule>,
    val kdsPrintActions: Set<KdsPrintAction>,
) {
    @JvmOverloads
    constructor(
        id: Long,
        printerId: Long,
        sceneType: PrinterSceneType,
        dispatchPolicy: PrintDispatchPolicy,
        rules: List<PrinterDocumentRule>,
        splitByComboItem: Boolean = false,
    ) : this(
        id = id,
        printerId = printerId,
        sceneType = sceneType,
        enabled = true,
        dispatchPolicy = dispatchPolicy,
        splitByComboItem = splitByComboItem,
        printDishCode = false,
        printItemsMode = PrinterKitchenPrintItemsMode.ALL,
        selectedStallIds = emptySet(),
        rules = rules,
        kdsPrintActions = KdsPrintAction.entries.toSet(),
    )
}
