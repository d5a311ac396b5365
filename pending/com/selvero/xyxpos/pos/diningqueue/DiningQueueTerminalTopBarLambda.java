package com.selvero.xyxpos.pos.diningqueue;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Saves the top-bar icon arguments for replay during composition.
 */
public final class DiningQueueTerminalTopBarLambda implements Function2 {
    public final int iconRes;
    public final String label;
    public final Function0 onClick;
    public final long tint;
    public final int changed;
    public final int defaultMask;

    public DiningQueueTerminalTopBarLambda(int iconResId, int changed, int defaultMask, long tint, String text, Function0 onClick) {
        this.iconRes = iconResId;
        this.label = text;
        this.onClick = onClick;
        this.tint = tint;
        this.changed = changed;
        this.defaultMask = defaultMask;
    }

    /**
     * The callee takes its arguments in a different order from the fields, with composer fifth. A
     * reorder here would silently swap the same-typed ints.
     */
    @Override
    public final Object invoke(Object arg1, Object arg2) {
        DiningQueueButtonKt.QueueTerminalIcon_ww6aTOc(
                this.iconRes,
                AnchoredGroupPath.updateChangedFlags(this.changed | 1),
                this.defaultMask,
                this.tint,
                (ComposerImpl) arg1,
                this.label,
                this.onClick);
        return Unit.INSTANCE;
    }
}
