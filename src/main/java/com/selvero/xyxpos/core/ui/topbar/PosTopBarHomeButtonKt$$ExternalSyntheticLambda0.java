/*
 * Restarts one of two composables when Compose calls it with a composer. When classId is 0 it
 * recomposes PosTopBarHomeButton with a Function0 content; for any other value it recomposes
 * ActivationInactivePanel with a String. Both calls get the captured modifier, the updated changed
 * flags and the default mask. The type of $content must match classId, or the cast throws
 * ClassCastException.
 */
package com.selvero.xyxpos.core.ui.topbar;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import com.selvero.xyxpos.ordersystem.activation.ActivationScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PosTopBarHomeButtonKt$$ExternalSyntheticLambda0 implements Function2 {
    // Selects which composable this shared lambda class restarts
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object $content;
    public final /* synthetic */ Modifier $modifier;
    public final /* synthetic */ int $$changed;

    /**
     * The argument order differs from the field order: the last argument is classId, the third
     * holds the changed flags and the fourth the default mask.
     */
    public PosTopBarHomeButtonKt$$ExternalSyntheticLambda0(Object obj, Modifier modifier, int i, int i2, int i3) {
        this.classId = i3;
        this.$content = obj;
        this.$modifier = modifier;
        this.$$changed = i;
        this.$$default = i2;
    }

    public final /* synthetic */ int $$default;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.classId) {
            case 0:
                Function0 function0 = (Function0) this.$content;
                Composer composerImpl = (Composer) obj;
                ((Integer) obj2).intValue();
                // OR-ing 1 sets bit 0, so the restarted call runs its body instead of skipping.
                int iUpdateChangedFlags = AnchoredGroupPath.updateChangedFlags(this.$$changed | 1);
                int i = this.$$default;
                PosTopBarHomeButtonKt.PosTopBarHomeButton(function0, this.$modifier, composerImpl, iUpdateChangedFlags, i);
                return Unit.INSTANCE;
            default:
                String str = (String) this.$content;
                Composer composerImpl2 = (Composer) obj;
                ((Integer) obj2).intValue();
                int iUpdateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(this.$$changed | 1);
                int i2 = this.$$default;
                ActivationScreenKt.ActivationInactivePanel(str, this.$modifier, composerImpl2, iUpdateChangedFlags2, i2);
                return Unit.INSTANCE;
        }
    }
}
