/*
 * Wraps two kinds of board cell behind one Content call. The party constructor sets classId 0 and
 * renders CalledParty. The click constructor sets classId 1 and renders DiningQueueListLauncher,
 * with width and height converted to dp. subject holds either the party or the click handler and
 * is cast back in Content, so the primary constructor stays private to keep classId and subject
 * matched.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.pos.diningqueue.DiningQueueListLauncher

private class DiningQueueBoardSlot private constructor(
    private val classId: Int,
    private val subject: Any,
    private val width: Float,
    private val height: Float,
    private val style: Int,
    private val modifier: Modifier
) {
    constructor(
        party: DiningQueueBoardParty,
        width: Float,
        height: Float,
        style: Int,
        modifier: Modifier
    ) : this(0, party, width, height, style, modifier)

    constructor(
        style: Int,
        width: Float,
        height: Float,
        onClick: () -> Unit,
        modifier: Modifier
    ) : this(1, onClick, width, height, style, modifier)

    @Composable
    fun Content() {
        when (classId) {
            0 -> {
                CalledParty(subject as DiningQueueBoardParty, width, height, style, modifier)
            }

            else -> {
                DiningQueueListLauncher(style, width.dp, height.dp, subject as () -> Unit, modifier)
            }
        }
    }
}
