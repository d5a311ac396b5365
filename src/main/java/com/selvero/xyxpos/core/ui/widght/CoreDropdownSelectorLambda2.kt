/*
 * Composable wrapper that forwards its captured values to CoreDropdownSelector. It converts the
 * loosely typed list and callbacks to the types that function takes.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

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

) {

    /**
     * Generic types are erased, so these function-type casts are not checked at runtime. A
     * callback with the wrong argument or return type fails only when CoreDropdownSelector calls
     * it or uses its result; for example, onInput and onClear must really return Boolean, and
     * labelOf must return a String.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // The captured values go to CoreDropdownSelector in its parameter order.
        CoreDropdownSelector(
            items as List<Any>,
            enabled,
            label,
            valueOf as (Any) -> Any?,
            labelOf as (Any) -> String,
            onDismiss,
            onExpand,
            onSelect as (Any) -> Unit,
            modifier,
            width,
            itemHeight,
            iconSize,
            fontSize,
            lineHeight,
            onInput as (Any) -> Boolean,
            onClear as (Any) -> Boolean,
            spacing,
            style,
        )
    }
}
