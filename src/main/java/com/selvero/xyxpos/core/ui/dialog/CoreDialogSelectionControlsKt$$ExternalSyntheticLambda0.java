/*
 * Replays BaseDialogKt.CoreDialogCheckboxIndicator_wBJOh4Y with the checked state, change
 * callback, modifier, enabled flag and two colors captured at construction, using the Composer
 * handed to invoke.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoreDialogSelectionControlsKt$$ExternalSyntheticLambda0 implements Function2 {

    // Instance Fields
    public final boolean checked;

    public final Function1 onCheckedChange;

    public final Modifier modifier;

    public final boolean enabled;

    public final long color1;

    public final long color2;

    public final int changed;

    /**
     * Forwarded as is as the callee's last argument, unlike changed, which is rewritten before
     * each call.
     */
    public final int flags;

    public CoreDialogSelectionControlsKt$$ExternalSyntheticLambda0(boolean checked, Function1 onCheckedChange, Modifier modifier, boolean enabled, long color1, long color2, int changed, int flags) {
        this.checked = checked;
        this.onCheckedChange = onCheckedChange;
        this.modifier = modifier;
        this.enabled = enabled;
        this.color1 = color1;
        this.color2 = color2;
        this.changed = changed;
        this.flags = flags;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Sets bit 0 of the stored mask before updateChangedFlags; the Integer given to invoke is
        // unboxed and discarded.
        int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        BaseDialogKt.CoreDialogCheckboxIndicator_wBJOh4Y(this.checked, this.onCheckedChange, this.modifier, this.enabled, this.color1, this.color2, composer, changedFlags, this.flags);
        return Unit.INSTANCE;
    }
}
