/*
 * Captures a label, two color longs, a Modifier and a click callback, and on invoke draws the
 * self-pay order scan action button with them through BaseDialogKt.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class CoreSelfPayOrderScanDialogKt$$ExternalSyntheticLambda3 implements Function2 {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ Modifier f$3;
    public final /* synthetic */ Function0 f$4;

    public /* synthetic */ CoreSelfPayOrderScanDialogKt$$ExternalSyntheticLambda3(String text, long firstColor, long secondColor, Modifier modifier, Function0 function0, int changed) {
        this.f$0 = text;
        this.f$1 = firstColor;
        this.f$2 = secondColor;
        this.f$3 = modifier;
        this.f$4 = function0;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composerImpl = (Composer) composerArg;
        ((Integer) changedArg).getClass();
        // The changed flags are not taken from the constructor: the fixed 433 goes through
        // AnchoredGroupPath.updateChangedFlags on every call, and the Integer argument only has to
        // pass the cast and getClass check.
        BaseDialogKt.SelfPayOrderScanActionButton_DTcfvLk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, composerImpl, AnchoredGroupPath.updateChangedFlags(433));
        return Unit.INSTANCE;
    }
}
