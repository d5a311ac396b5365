package com.selvero.xyxpos.setting.bean.printer

/**
 * Whether the printer dialog picks what to add, creates a printer or edits an existing one.
 */
enum class PrinterConfigDialogMode {
    ENTRY,
    CREATE,
    EDIT,
}
