/*
 * Holds the arguments for CalledContent and passes them through unchanged, in the same order,
 * whenever Content is composed.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty

private class DiningQueueCalledContent(
    private val list: List<DiningQueueBoardParty>,
    private val fill: Boolean,
    private val modifier: Modifier,
    private val compact: Boolean,
    private val rowStyle: Int,
    private val dense: Boolean
) {
    @Composable
    fun Content() {
        CalledContent(list, fill, modifier, compact, rowStyle, dense)
    }
}
