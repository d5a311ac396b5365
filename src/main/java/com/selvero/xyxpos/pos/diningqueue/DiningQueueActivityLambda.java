/*
 * Stores a label, a click callback, a selected flag and an int of flags, then replays one of three
 * header composables with them when invoked. The second constructor lets the caller choose the
 * variant, while the first fixes variant 2. Variants 0 and 1 treat flags as change flags and OR in
 * bit 1. Variant 2 instead passes flags as the default mask, with fixed change flags of 1.
 */
package com.selvero.xyxpos.pos.diningqueue;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import com.selvero.xyxpos.core.ui.dialog.CorePasswordInputDialogKt;
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Runs one of three header composables chosen by variant; arg1 must be the Composer, arg2 is
 * ignored.
 */
public final class DiningQueueActivityLambda implements Function2 {
    // selects which composable invoke() calls
    public final int variant;
    public final String label;
    public final Function0 onClick;
    public final boolean selected;
    /**
     * This field holds change flags for variants 0 and 1 and the default mask for variant 2. The
     * first constructor stores defaultMask here, and the second stores changed.
     */
    public final int flags;

    public DiningQueueActivityLambda(String title, Function0 onClick, boolean selected, int changed, int defaultMask) {
        this.variant = 2;
        this.label = title;
        this.onClick = onClick;
        this.selected = selected;
        this.flags = defaultMask;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        switch (this.variant) {
            case 0:
                DiningQueueButtonKt.QueueTab(
                        this.label,
                        this.selected,
                        this.onClick,
                        (Composer) arg1,
                        AnchoredGroupPath.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            case 1:
                CorePasswordInputDialogKt.CorePasswordDialogHeader(
                        this.label,
                        this.selected,
                        this.onClick,
                        (Composer) arg1,
                        AnchoredGroupPath.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            default:
                // The argument order differs here, with onClick coming before selected.
                RecoveryTasksDialogKt.SettingBackgroundDialogHeader(
                        this.label,
                        this.onClick,
                        this.selected,
                        (Composer) arg1,
                        AnchoredGroupPath.updateChangedFlags(1),
                        this.flags);
                return Unit.INSTANCE;
        }
    }

    /**
     * Any variant other than 0 or 1 falls into the default branch of invoke.
     */
    public DiningQueueActivityLambda(String text, boolean selected, Function0 onClick, int changed, int variant) {
        this.variant = variant;
        this.label = text;
        this.selected = selected;
        this.onClick = onClick;
        this.flags = changed;
    }
}
