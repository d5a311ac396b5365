package com.selvero.xyxpos.core.ui.widght;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CoreContentLoadingViewKt$$ExternalSyntheticLambda0 implements Function2 {
    public final /* synthetic */ long $backgroundColor;
    public final /* synthetic */ Modifier $modifier;
    public final /* synthetic */ long $tint;

    /**
     * The int argument is not stored; the restart uses the fixed flags below.
     */
    public CoreContentLoadingViewKt$$ExternalSyntheticLambda0(Modifier modifier, long j, long j2, int i) {
        this.$modifier = modifier;
        this.$backgroundColor = j;
        this.$tint = j2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composerImpl = (Composer) obj;
        ((Integer) obj2).intValue();
        // 391 is odd, so bit 0 is set and the restarted call always runs its body. Every value is
        // passed, so the callee's default mask is 0.
        CoreEmptyViewKt.CoreContentLoadingView_RIQooxk(this.$modifier, this.$backgroundColor, this.$tint, composerImpl, AnchoredGroupPath.updateChangedFlags(391), 0);
        return Unit.INSTANCE;
    }
}
