/*
 * Holds the arguments of one of two composable calls and replays that call when invoked with a
 * Composer: kind 0 runs QueueWaitTime with a ticket, modifier and compact flag, and kind 1 runs
 * PrinterInfoPair with a flag and two composable lambdas. The fields are typed Any? so that one
 * class can carry either argument set, and each public constructor fixes which set goes with which
 * kind.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.setting.dialog.PrinterInfoPair

/**
 * Restart lambda shared by two composables: [kind] 0 re-runs QueueWaitTime,
 * any other value re-runs PrinterInfoPair.
 */
class DiningQueueTicketRowLambda1 private constructor(
    private val kind: Int,
    private val ticketOrLabel: Any?,
    private val modifierOrValue: Any?,
    private val flag: Boolean,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {

    constructor(
        ticket: DiningQueueTicket,
        modifier: Modifier,
        compact: Boolean,
        changedFlags: Int,
    ) : this(0, ticket, modifier, compact, changedFlags)

    constructor(
        flag: Boolean,
        label: ComposableLambdaImpl,
        value: ComposableLambdaImpl,
        changedFlags: Int,
    ) : this(1, label, value, flag, changedFlags)

    /**
     * The casts hold because the private primary constructor is reached only through the two
     * public ones, and each pairs its kind with matching argument types. The stored flags get bit
     * 0 set before they pass through updateChangedFlags.
     */
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> QueueWaitTime(
                ticket = this.ticketOrLabel as DiningQueueTicket,
                modifier = this.modifierOrValue as Modifier,
                compact = this.flag,
                composer = composer,
                changed = updateChangedFlags(this.changedFlags or 1),
            )
            else -> PrinterInfoPair(
                this.flag,
                this.ticketOrLabel as ComposableLambdaImpl,
                this.modifierOrValue as ComposableLambdaImpl,
                composer,
                updateChangedFlags(this.changedFlags or 1),
            )
        }
    }

}
