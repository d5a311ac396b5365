package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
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
): Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(p1: ColumnScope, composer: Composer, index: Int) {
        // The body runs unless the flags show unchanged inputs and no forced run. Otherwise the
        // whole group is skipped.
        if (composer.shouldExecute((index and 0x11) != 0x10, index and 0x1)) {
            // An empty list adds no menu items.
            for (item in items) {
                val selected = keyOf(item) == null
                val enabled = isEnabled(item)
                val description = descriptionOf(item)
                val modifier = Modifier
                    .width(itemWidth)
                // Fixed key. The lambda is remembered per slot, and its captured row content is
                // updated on each run.
                val text = rememberComposableLambda(
                    key = 1231454457,
                    tracked = true,
                    block = CoreDropdownSelectorLambda3(enabled, selected, color, description, labelOf, item, textSize, style, spacing)
                )

                // Keep the click handler while the callback and the item are unchanged
                val invalid = composer.changed(onSelect) or composer.changedInstance(item)
                // Remembered slots are read in loop order, so each item's handler is held at its
                // position in the list. It is rebuilt only when onSelect or the item at that
                // position changes.
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = CoreDropdownSelectorLambda4(0, item, onSelect)
                    composer.updateRememberedValue(onClick)
                }

                // rememberedValue returns Any?, so the stored handler has to be cast back to a
                // function.
                @Suppress("UNCHECKED_CAST")
                DropdownMenuItem(
                    text = text,
                    onClick = onClick as () -> Unit,
                    modifier = modifier,
                    enabled = enabled,
                )
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
