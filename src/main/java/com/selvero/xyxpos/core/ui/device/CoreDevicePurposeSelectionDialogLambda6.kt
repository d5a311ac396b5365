/*
 * Renders one purpose option as a card and works out whether it is the selected one.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun CoreDevicePurposeOptionItem(
    option: CoreDevicePurposeOption,
    itemModifier: Modifier,
    selectedOption: CoreDevicePurposeOption?,
    onSelect: (CoreDevicePurposeOption) -> Unit,
    spacing: Float,
    enabled: Boolean,
) {
    // Uses equals, so a null selection matches no option.
    val selected = option == selectedOption
    // Keyed on onSelect and option, so the click lambda is rebuilt only when one of them changes.
    val onClick = remember(onSelect, option) { { onSelect(option) } }
    CoreDevicePurposeOptionCard(option, selected, onClick, itemModifier, spacing, enabled)
}
