package com.selvero.xyxpos.setting.bean.printer

/**
 * Paper sizes offered in the printer dialog: receipt widths in mm, label width x height in mm.
 */
enum class PrinterPaperSpecOption {
    RECEIPT_58,
    RECEIPT_80,
    LABEL_40_X_30,
    LABEL_50_X_30,
    LABEL_50_X_40,
    LABEL_40_X_50,
    LABEL_40_X_60,
}
