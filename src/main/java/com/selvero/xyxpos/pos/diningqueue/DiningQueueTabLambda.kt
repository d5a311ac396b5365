/*
 * Draws one selectable choice row. classId 0 renders QueueListTab and any other value renders
 * PrinterSingleChoiceRow, each given the selected string as label, the Boolean value as selected
 * state, onClick and modifier.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.setting.dialog.PrinterSingleChoiceRow

class DiningQueueTabLambda(
    private val classId: Int,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val selected: String,
    private val value: Boolean,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> QueueListTab(selected, value, onClick, modifier)
            else -> PrinterSingleChoiceRow(selected, value, onClick, modifier)
        }
    }
}
