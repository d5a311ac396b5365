/*
 * Holds the editable draft of one printer binding for a scene: its dispatch policy, its
 * kitchen-print options, the draft rules for each of its documents, the selected stall ids and the
 * KDS print actions. The secondary constructor fills the fields it doesn't take with defaults.
 */
package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterSceneType

/**
 * 打印绑定草稿状态。
 */
data class PrinterSceneEditorUiState(

    val bindingId: Long,// 绑定ID

    val sceneType: PrinterSceneType,// 场景类型

    val enabled: Boolean,// 是否启用

    val dispatchPolicy: PrintDispatchPolicy,// 打印分发策略

    val splitByComboItem: Boolean,// 是否按套餐子项拆分

    val printDishCode: Boolean,// 是否打印菜品编号

    val printItemsMode: PrinterKitchenPrintItemsMode,// 厨打商品打印模式

    val documentRules: List<PrinterDocumentRuleEditorUiState>,// 当前场景下的单据规则草稿列表。

    val selectedStallIds: Set<Long>,// 选中的档口ID
    val kdsPrintActions: Set<KdsPrintAction>,// kds打印动作
) {
    /**
     * Builds a draft with bindingId 0L, dish codes off, ALL print items mode and no stalls
     * selected. It enables every KdsPrintAction, because entries.toSet() takes all the enum
     * values.
     */
    constructor(
        sceneType: PrinterSceneType,
        enabled: Boolean,
        dispatchPolicy: PrintDispatchPolicy,
        splitByComboItem: Boolean,
        documentRules: List<PrinterDocumentRuleEditorUiState>,
    ) : this(
        bindingId = 0L,
        sceneType = sceneType,
        enabled = enabled,
        dispatchPolicy = dispatchPolicy,
        splitByComboItem = splitByComboItem,
        printDishCode = false,
        printItemsMode = PrinterKitchenPrintItemsMode.ALL,
        documentRules = documentRules,
        selectedStallIds = emptySet(),
        kdsPrintActions = KdsPrintAction.entries.toSet(),
    )
}
