/*
 * Stores a card's option, selection, click handler, modifier, scale and compact flag, and on
 * invoke composes CoreDevicePurposeOptionCard with them.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class DevicePurposeOptionCardUpdate(
    val option: CoreDevicePurposeOption,
    val selected: Boolean,
    val onClick: Function0<Unit>,
    val modifier: Modifier?,
    val scale: Float,
    val isCompact: Boolean,
    val flags: Int,
) {
    @Composable
    operator fun invoke() {
        // A null modifier is the card's plain Modifier.
        CoreDevicePurposeOptionCard(
            option, selected, onClick, modifier ?: Modifier, scale, isCompact,
        )
    }
}
