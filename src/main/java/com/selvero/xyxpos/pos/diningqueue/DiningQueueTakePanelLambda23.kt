/*
 * Stores the keypad's arguments and passes them to `QueueKeypad` when invoked, turning the `Float`
 * width and height into dp on the way.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Recomposes the keypad with the captured arguments.
@Suppress("ktlint:standard:function-naming")
internal class DiningQueueTakePanelLambda23(
    private val first: Boolean,
    private val width: Float,
    private val height: Float,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val visible: Boolean,
    private val onKey: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The arguments are positional, so their order must match `QueueKeypad`'s parameter list.
        QueueKeypad(
            first,
            width.dp,
            height.dp,
            modifier,
            enabled,
            visible,
            onKey,
        )
    }
}
