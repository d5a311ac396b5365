package com.selvero.xyxpos.core.ui.device;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Recompose callback that re-invokes {@code CoreDeviceTypeSwitchDialog} with the captured arguments.
 */
public final class CoreDeviceTypeSwitchDialogLambda implements Function2 {

    /**
     * Fields are stored and forwarded in the dialog's parameter order, so keep both in step when
     * the dialog's signature changes.
     */
    public final String firstText;
    public final boolean firstFlag;
    public final String secondText;
    public final boolean secondFlag;
    public final String thirdText;
    public final Function2 content;
    public final Function0 firstAction;
    public final Function1 firstCallback;
    public final Function0 secondAction;
    public final Function1 secondCallback;
    public final Function1 thirdCallback;
    public final boolean thirdFlag;
    public final int changed;
    public final int changed1;

    public CoreDeviceTypeSwitchDialogLambda(String str, boolean z, String str2, boolean z6, String str3, Function2 function2, Function0 function0, Function1 function1, Function0 function02, Function1 function12, Function1 function13, boolean z7, int i7, int i8) {
        this.firstText = str;
        this.firstFlag = z;
        this.secondText = str2;
        this.secondFlag = z6;
        this.thirdText = str3;
        this.content = function2;
        this.firstAction = function0;
        this.firstCallback = function1;
        this.secondAction = function02;
        this.secondCallback = function12;
        this.thirdCallback = function13;
        this.thirdFlag = z7;
        this.changed = i7;
        this.changed1 = i8;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composerImpl = (Composer) obj;
        ((Integer) obj2).intValue();
        // Only the first flags word gets bit 0 set, which forces the restarted dialog to
        // recompose. The caller's Integer argument is unboxed and ignored.
        int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        // The second word covers the parameters beyond the first word's capacity and is passed on
        // without the force bit.
        int updateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(this.changed1);
        // Every value is passed, so the dialog's default mask is 0.
        CoreMandatoryUpdatePanelKt.CoreDeviceTypeSwitchDialog(this.firstText, this.firstFlag, this.secondText, this.secondFlag, this.thirdText, this.content, this.firstAction, this.firstCallback, this.secondAction, this.secondCallback, this.thirdCallback, this.thirdFlag, composerImpl, updateChangedFlags, updateChangedFlags2, 0);
        return Unit.INSTANCE;
    }
}
