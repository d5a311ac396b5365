/*
 * Stores the arguments for re-running either QueueRowActions or CoreStaffAuthorizationDialog and
 * makes that call when invoked with a Composer. The Any? and Function1<*, Unit> fields let both
 * argument sets share one shape. The ticket and the title share a slot, as do the modifier and the
 * dismiss callback, and the action handler and the confirm callback. kind picks the target at
 * invoke time, so the types in each slot must match the kind chosen.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationDialog

/**
 * Restart lambda shared by two composables: [kind] 0 re-runs QueueRowActions,
 * any other value re-runs CoreStaffAuthorizationDialog.
 */
class DiningQueueTicketRowLambda3 private constructor(
    private val kind: Int,
    private val ticketOrTitle: Any?,
    private val enabled: Boolean,
    private val expanded: Boolean,
    private val availableWidth: Boolean,
    private val handler: Function1<*, Unit>,
    private val modifierOrDismiss: Any?,
    private val compact: Boolean,
    private val changedFlags: Int,
    private val changedFlags2: Int,
) : Function2<Composer, Int, Unit> {

    constructor(
        ticket: DiningQueueTicket,
        enabled: Boolean,
        expanded: Boolean,
        availableWidth: Boolean,
        handler: Function1<DiningQueuePrompt, Unit>,
        modifier: Modifier,
        compact: Boolean,
        changedFlags: Int,
        changedFlags2: Int,
    ) : this(0, ticket, enabled, expanded, availableWidth, handler, modifier, compact, changedFlags, changedFlags2)

    /**
     * Unlike the ticket constructor, this one takes kind from the caller. invoke treats every
     * non-zero value as the dialog, and a 0 here would make invoke cast the title String to
     * DiningQueueTicket and throw ClassCastException.
     */
    constructor(
        title: String,
        onDismiss: Function0<Unit>,
        onConfirm: Function1<String, Unit>,
        enabled: Boolean,
        expanded: Boolean,
        availableWidth: Boolean,
        compact: Boolean,
        changedFlags: Int,
        changedFlags2: Int,
        kind: Int,
    ) : this(kind, title, enabled, expanded, availableWidth, onConfirm, onDismiss, compact, changedFlags, changedFlags2)

    /**
     * The casts to Function0 and Function1 with concrete type arguments are unchecked because of
     * type erasure, so a mismatched parameter type would fail only when the callback runs, not at
     * the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            // Only the first flags word gets bit 0 set and passes through updateChangedFlags;
            // changedFlags2 is handed on exactly as stored.
            0 -> QueueRowActions(
                ticket = this.ticketOrTitle as DiningQueueTicket,
                enabled = this.enabled,
                expanded = this.expanded,
                availableWidth = this.availableWidth,
                handler = this.handler as Function1<DiningQueuePrompt, Unit>,
                modifier = this.modifierOrDismiss as Modifier,
                compact = this.compact,
                composer = composer,
                changed = updateChangedFlags(this.changedFlags or 1),
                changed1 = this.changedFlags2,
            )
            else -> CoreStaffAuthorizationDialog(
                this.ticketOrTitle as String,
                this.modifierOrDismiss as Function0<Unit>,
                this.handler as Function1<String, Unit>,
                this.enabled,
                this.expanded,
                this.availableWidth,
                this.compact,
                composer,
                updateChangedFlags(this.changedFlags or 1),
                this.changedFlags2,
            )
        }
    }

}
