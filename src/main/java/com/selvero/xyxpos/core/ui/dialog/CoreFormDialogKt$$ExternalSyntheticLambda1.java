/*
 * Replays BaseDialogKt.CoreFormDialog with the dismiss callback, width, flag and content captured
 * at construction, and the Composer passed to invoke.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CoreFormDialogKt$$ExternalSyntheticLambda1 implements Function2 {

    // Instance Fields
    public final Function0 onDismiss;

    public final float width;

    public final boolean flag;

    public final ComposableLambdaImpl content;

    public final int changed;

    public final int changed2;

    public CoreFormDialogKt$$ExternalSyntheticLambda1(Function0 onDismiss, float width, boolean flag, ComposableLambdaImpl content, int changed, int changed2) {
        this.onDismiss = onDismiss;
        this.width = width;
        this.flag = flag;
        this.content = content;
        this.changed = changed;
        this.changed2 = changed2;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Bit 0 of the first mask is set before updateChangedFlags, while changed2 is passed on
        // unchanged.
        int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        // The width goes through as stored, with no 700 cap here, and content is cast to
        // Function2, which the ComposableLambdaImpl must implement.
        BaseDialogKt.CoreFormDialog(this.onDismiss, this.width, this.flag, (Function2) this.content, composer, changedFlags, this.changed2);
        return Unit.INSTANCE;
    }
}
