/*
 * Lays out two caller-supplied content slots and, under them, one queue status line. The slots sit
 * side by side with fixed weights when showWeighted is set, and are stacked with a spacer
 * otherwise. The status text comes from the snapshot and config of the page state, together with
 * the group, queue and match values passed to the constructor. When the queue accepts and a group
 * is given, an orange count or a muted free-desk notice is shown. Otherwise a muted,
 * two-line-capped hint is shown.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.ordersystem.advertisement.R

/** Field column of the dining queue take panel, followed by the queue status line. */
class DiningQueueTakePanelLambda4(
    private val showWeighted: Boolean,
    private val spacing: Dp,
    private val leftContent: @Composable (Modifier) -> Unit,
    private val rightContent: @Composable (Modifier) -> Unit,
    private val topPadding: Dp,
    private val state: DiningQueuePageState,
    private val group: DiningQueueGroup?,
    private val queueAhead: Int?,
    private val availableDesks: Int,
    private val matchCount: Int,
) {
    @Composable
    operator fun invoke(fieldModifier: Modifier) {
        Column(
            modifier = fieldModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (showWeighted) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weights sum to 2, so the left slot gets 42.5% of the row width left
                    // after spacing and the right slot gets 57.5%. For example, a 400dp row with
                    // 16dp spacing leaves 384dp, split into 163.2dp and 220.8dp.
                    leftContent(Modifier.weight(0.85f))
                    rightContent(Modifier.weight(1.15f))
                }
            } else {
                // Unweighted slots take their own size here, and the Spacer supplies the same gap
                // that spacedBy gives in the row.
                leftContent(Modifier)
                Spacer(Modifier.height(spacing))
                rightContent(Modifier)
            }
            Column(
                modifier = Modifier.padding(top = topPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Both conditions must hold: a queue that accepts but has no group falls through
                // to the hint branch.
                if (state.snapshot.accepting && group != null) {
                    // queueAhead takes priority over free desks. If queueAhead is null and
                    // availableDesks is 0 or less, nothing is drawn and only the top padding
                    // remains.
                    when {
                        queueAhead != null -> CoreAutoSizeText(
                            text = androidx.compose.ui.res.stringResource(R.string.queue_ahead, queueAhead),
                            color = PickupOrange,
                            fontSize = sspAtLeast(15f, 30),
                            minFontSize = sspAtLeast(12f, 20),
                            style = DiningQueueTextStyle,
                        )
                        availableDesks > 0 -> CoreAutoSizeText(
                            text = androidx.compose.ui.res.stringResource(R.string.queue_has_available_desk),
                            color = QueueMuted,
                            fontSize = sspAtLeast(14f, 24),
                            minFontSize = sspAtLeast(11f, 18),
                            style = DiningQueueTextStyle,
                        )
                    }
                } else {
                    val config = state.config
                    CoreAutoSizeText(
                        text = androidx.compose.ui.res.stringResource(
                            when {
                                // The closed check comes first, so a closed queue reports closed
                                // even when the config is missing.
                                !state.snapshot.accepting -> R.string.queue_closed
                                config == null || config.groups.isEmpty() -> R.string.queue_no_config
                                // With usable config, a positive matchCount selects queue_no_match
                                // and zero selects queue_match_hint.
                                matchCount > 0 -> R.string.queue_no_match
                                else -> R.string.queue_match_hint
                            },
                        ),
                        color = QueueMuted,
                        fontSize = sspAtLeast(15f, 30),
                        minFontSize = sspAtLeast(12f, 20),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = DiningQueueTextStyle,
                    )
                }
            }
        }
    }
}
