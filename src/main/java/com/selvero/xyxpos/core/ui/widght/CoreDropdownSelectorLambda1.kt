/*
 * Composable body for a dropdown menu's content that emits one menu item per entry, in list order.
 * Each row's text comes from CoreDropdownSelectorLambda3, and its click comes from
 * CoreDropdownSelectorLambda4, which passes the row's item to onSelect. The same enabled flag
 * greys the text and is given to DropdownMenuItem.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

class CoreDropdownSelectorLambda1(
    private val items: List<Any?>,
    private val keyOf: (Any?) -> Any?,
    private val isEnabled: (Any?) -> Boolean,
    private val descriptionOf: (Any?) -> String?,
    private val itemWidth: Dp,
    private val onSelect: (Any?) -> Unit,
    private val color: Color,
    private val labelOf: (Any?) -> String,
    private val textSize: TextUnit,
    private val style: TextStyle?,
    private val spacing: Dp?,
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
            // An empty list emits no rows, which leaves the menu's column empty.
            for (item in items) {
                val selected = keyOf(item) == null
                val enabled = isEnabled(item)
                // A null or blank description gives a single-line row (see
                // CoreDropdownSelectorLambda3).
                val description = descriptionOf(item)
                val modifier = Modifier
                    .width(itemWidth)
                // The row's label and description.
                val text = CoreDropdownSelectorLambda3(enabled, selected, color, description, labelOf, item, textSize, style, spacing)

                // Keep the click handler while the callback and the item are unchanged; each
                // item's handler is held at its position in the list.
                val onClick = remember(onSelect, item) { CoreDropdownSelectorLambda4(0, item, onSelect) }

                // The text lambda only calls the prepared CoreDropdownSelectorLambda3 instance, so
                // that instance decides the row's colors and layout.
                DropdownMenuItem(
                    text = { text() },
                    onClick = onClick,
                    modifier = modifier,
                    enabled = enabled,
                )
            }
    }
}
