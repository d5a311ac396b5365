package com.selvero.xyxpos.setting.bean.printer

/**
 * Pages of the printer dialog: connection and paper first, then the print scenes.
 */
enum class PrinterConfigDialogStep {
    BASIC_INFO,
    SCENE_RULES,
}
