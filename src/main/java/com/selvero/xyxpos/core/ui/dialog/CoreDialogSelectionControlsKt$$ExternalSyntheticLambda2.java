/*
 * Replays BaseDialogKt.CoreDialogSwitch_vtnTUvE with the checked state, change callback, modifier,
 * enabled flag and three colors captured at construction, using the Composer given to invoke.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoreDialogSelectionControlsKt$$ExternalSyntheticLambda2 implements Function2 {

    // Instance Fields
    public final boolean checked;

    public final Function1 onCheckedChange;

    public final Modifier modifier;

    public final boolean enabled;

    /**
     * color1 to color3 go to the callee's three color parameters in this same order.
     */
    public final long color1;

    public final long color2;

    public final long color3;

    public final int changed;

    public CoreDialogSelectionControlsKt$$ExternalSyntheticLambda2(boolean checked, Function1 onCheckedChange, Modifier modifier, boolean enabled, long color1, long color2, long color3, int changed) {
        this.checked = checked;
        this.onCheckedChange = onCheckedChange;
        this.modifier = modifier;
        this.enabled = enabled;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.changed = changed;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Bit 0 of the stored mask is set before updateChangedFlags, and the Integer passed to
        // invoke is discarded after unboxing.
        int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        // Every value is passed, so the callee's default mask is 0.
        BaseDialogKt.CoreDialogSwitch_vtnTUvE(this.checked, this.onCheckedChange, this.modifier, this.enabled, this.color1, this.color2, this.color3, composer, changedFlags, 0);
        return Unit.INSTANCE;
    }
}
