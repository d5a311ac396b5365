package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Restart block that calls CoreDropdownSelector again with all the captured arguments when this
 * scope recomposes. The incoming Int is not read.
 */
class CoreDropdownSelectorLambda2(
    private val items: List<Any?>,
    private val enabled: Boolean,
    private val label: String,
    private val valueOf: (Any?) -> Any?,
    private val labelOf: (Any?) -> Any?,
    private val onDismiss: () -> Unit,
    private val onExpand: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val modifier: Modifier,
    private val width: Dp?,
    private val itemHeight: Dp?,
    private val iconSize: Dp?,
    private val fontSize: TextUnit,
    private val lineHeight: TextUnit,
    private val onInput: (Any?) -> Any?,
    private val onClear: (Any?) -> Any?,
    private val spacing: Dp?,
    private val style: TextStyle?,
    flags: Int

): Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // The changed flags come from a fixed constant passed through updateChangedFlags, not from
        // the constructor.
        CoreDropdownSelector(
            items = items,
            valueOf = valueOf,
            labelOf = labelOf,
            enabled = enabled,
            label = label,
            modifier = modifier,
            width = width,
            itemHeight = itemHeight,
            iconSize = iconSize,
            onExpand = onExpand,
            fontSize = fontSize,
            lineHeight = lineHeight,
            onInput = onInput,
            onClear = onClear,
            onSelect = onSelect,
            spacing = spacing,
            style = style,
            onDismiss = onDismiss,
            composer = p1,
            changed1 = updateChangedFlags(0xd86031)
        )
    }
}
