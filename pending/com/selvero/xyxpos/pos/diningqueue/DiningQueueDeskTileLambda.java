/*
 * Captures the arguments of one DiningQueueDeskTile call so that the call can be replayed later as
 * a two-argument function. invoke forwards every stored value, casts its first argument to
 * ComposerImpl and ignores the second.
 */
package com.selvero.xyxpos.pos.diningqueue;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DiningQueueDeskTileLambda implements Function2 {
    public final DiningQueueDesk desk;
    public final Modifier modifier;
    public final Function0 onClick;
    public final boolean selected;
    public final boolean enabled;
    public final boolean receiveHighlight;
    /**
     * These are the change flags of the captured call. invoke ORs in bit 1 before passing them
     * through updateChangedFlags, so 6 becomes 7 and 7 stays 7.
     */
    public final int changed;
    public final int defaultMask;

    public DiningQueueDeskTileLambda(DiningQueueDesk desk, Modifier modifier, Function0 onClick, boolean selected, boolean enabled, boolean receiveHighlight, int changed, int defaultMask) {
        this.desk = desk;
        this.modifier = modifier;
        this.onClick = onClick;
        this.selected = selected;
        this.enabled = enabled;
        this.receiveHighlight = receiveHighlight;
        this.changed = changed;
        this.defaultMask = defaultMask;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        DiningQueueButtonKt.DiningQueueDeskTile(
                this.desk,
                this.modifier,
                this.onClick,
                this.selected,
                this.enabled,
                this.receiveHighlight,
                (ComposerImpl) arg1,
                AnchoredGroupPath.updateChangedFlags(this.changed | 1),
                this.defaultMask);
        // The function always returns Unit, since the composable call produces no value to hand
        // back.
        return Unit.INSTANCE;
    }
}
