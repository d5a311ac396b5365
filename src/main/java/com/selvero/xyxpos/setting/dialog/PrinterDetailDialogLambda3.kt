package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable

/**
 * All six targets take (String, Boolean, () -> Unit), so one class serves them all. classId 5 and
 * any higher id go to TableDisplayAreaModeRow.
 */
class PrinterDetailDialogLambda3(
    val text: String?,
    val flag: Boolean,
    val onClick: Function0<*>?,
    index: Int,
    val classId: Int
) {

    @Composable
    operator fun invoke() {
        val i = classId
        val label = text.orEmpty()
        val click: () -> Unit = { onClick?.invoke() }
        // Each branch passes the same three values to its own target.
        when (i) {
            // The detail action shares a row's width, so it stands in a row of its own.
            0 -> Row { PrinterDetailAction(label, flag, click) }

            1 -> BusinessDataResetDialogButton(label, flag, click)

            2 -> KdsStallModeRow(label, flag, click)

            3 -> PrinterLabelPaperSpecItem(label, flag, click)

            4 -> FileBrowserToolButton(label, flag, click)

            else -> TableDisplayAreaModeRow(label, flag, click)
        }
    }
}
