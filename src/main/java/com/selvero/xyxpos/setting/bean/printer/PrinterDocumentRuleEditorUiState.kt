package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.print.model.PrinterDocumentType

/**
 * 打印单据规则的页面表单草稿状态。
 */
data class PrinterDocumentRuleEditorUiState(
    val ruleId: Long,                    // 单据规则主键。
    val documentType: PrinterDocumentType,// 当前编辑规则对应的单据类型。
    val enabled: Boolean,                // 当前表单中该规则是否启用。
    val copies: Int,                     // 当前表单中该规则的打印份数。
)
