package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.pickup.PickupOrder

/**
 * Re-runs PickupBoardColumn with the captured arguments when its scope is invalidated.
 */
class PickupBoardColumnRestart(
    val title: String,
    val orders: List<*>,
    val highlightReady: Boolean,
    val compact: Boolean,
    val subtitle: String,
    val textColor: Long,
    val modifier: Modifier,
    val stretchHeight: Boolean,
    val changedFlags: Int,
    val defaultFlags: Int,
) {

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // The captured values go to PickupBoardColumn in its parameter order (highlightReady and
        // compact are its highlighted and callMode, subtitle its reminderMessage, the Long its
        // now, stretchHeight its vertical).
        PickupBoardColumn(
            title,
            orders as List<PickupOrder>,
            highlightReady,
            compact,
            subtitle,
            textColor,
            modifier,
            stretchHeight,
        )
    }
}
