package com.selvero.xyxpos.setting.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Restart callback that re-invokes SettingBackgroundDialogActions with the same text, actions,
 * enabled flags and modifier it was created with.
 */
public final class SettingBackgroundDialogChromeKt$$ExternalSyntheticLambda2 implements Function2 {
    public final String f$0;
    public final Function0 f$1;
    public final Function0 f$2;
    public final boolean f$3;
    public final boolean f$4;
    public final Modifier f$5;
    public final int f$6;
    public final int f$7;

    public SettingBackgroundDialogChromeKt$$ExternalSyntheticLambda2(String text, Function0 firstAction, Function0 secondAction, boolean firstEnabled, boolean secondEnabled, Modifier modifier, int changedFlags, int defaultFlags) {
        this.f$0 = text;
        this.f$1 = firstAction;
        this.f$2 = secondAction;
        this.f$3 = firstEnabled;
        this.f$4 = secondEnabled;
        this.f$5 = modifier;
        this.f$6 = changedFlags;
        this.f$7 = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        // The composer argument must be a Composer. The second argument is ignored. The
        // captured changed flags get their low bit set, and the default mask passes through as
        // given.
        RecoveryTasksDialogKt.SettingBackgroundDialogActions(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (Composer) composer, AnchoredGroupPath.updateChangedFlags(this.f$6 | 1), this.f$7);
        return Unit.INSTANCE;
    }
}
