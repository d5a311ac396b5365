/*
 * Replays BaseDialogKt.CoreDialogRadioIndicator_wBJOh4Y with the selected state, click callback,
 * modifier, enabled flag and two colors captured at construction, and the Composer passed to
 * invoke. Unlike the checkbox counterpart, it stores no flags field.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CoreDialogSelectionControlsKt$$ExternalSyntheticLambda1 implements Function2 {

    // Instance Fields
    public final boolean selected;

    public final Function0 onClick;

    public final Modifier modifier;

    public final boolean enabled;

    public final long color1;

    public final long color2;

    public final int changed;

    public CoreDialogSelectionControlsKt$$ExternalSyntheticLambda1(boolean selected, Function0 onClick, Modifier modifier, boolean enabled, long color1, long color2, int changed) {
        this.selected = selected;
        this.onClick = onClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.color1 = color1;
        this.color2 = color2;
        this.changed = changed;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Bit 0 of the stored mask is set before updateChangedFlags; the Integer argument of
        // invoke is only unboxed and not used.
        int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        // Every value is passed, so the callee's default mask is 0.
        BaseDialogKt.CoreDialogRadioIndicator_wBJOh4Y(this.selected, this.onClick, this.modifier, this.enabled, this.color1, this.color2, composer, changedFlags, 0);
        return Unit.INSTANCE;
    }
}
