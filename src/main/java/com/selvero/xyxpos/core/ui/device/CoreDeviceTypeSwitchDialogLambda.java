/*
 * Captures the twelve arguments of one CoreDeviceTypeSwitchDialog call together with its two
 * changed masks. On invoke it passes them back in the same order, along with the composer it
 * receives. The three strings, three booleans, the Function2 content and the Function0 and
 * Function1 callbacks are held exactly as given and are only forwarded, never read or changed
 * here.
 */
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
    /**
     * changed and changed1 become the dialog's two changed arguments, in this order.
     */
    public final int changed;
    public final int changed1;

    /**
     * The argument order matches the dialog's parameter order, so invoke forwards the same
     * sequence unchanged.
     */
    public CoreDeviceTypeSwitchDialogLambda(String firstText, boolean firstFlag, String secondText, boolean secondFlag, String thirdText, Function2 content, Function0 firstAction, Function1 firstCallback, Function0 secondAction, Function1 secondCallback, Function1 thirdCallback, boolean thirdFlag, int changed, int changed1) {
        this.firstText = firstText;
        this.firstFlag = firstFlag;
        this.secondText = secondText;
        this.secondFlag = secondFlag;
        this.thirdText = thirdText;
        this.content = content;
        this.firstAction = firstAction;
        this.firstCallback = firstCallback;
        this.secondAction = secondAction;
        this.secondCallback = secondCallback;
        this.thirdCallback = thirdCallback;
        this.thirdFlag = thirdFlag;
        this.changed = changed;
        this.changed1 = changed1;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composerImpl = (Composer) obj;
        ((Integer) obj2).intValue();
        // Only the first mask gets its low bit set; for example, a changed of 0 becomes 1 before
        // updateChangedFlags. changed1 goes through updateChangedFlags as it stands.
        int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        int updateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(this.changed1);
        // Every value is passed, so the dialog's default mask is 0.
        CoreMandatoryUpdatePanelKt.CoreDeviceTypeSwitchDialog(this.firstText, this.firstFlag, this.secondText, this.secondFlag, this.thirdText, this.content, this.firstAction, this.firstCallback, this.secondAction, this.secondCallback, this.thirdCallback, this.thirdFlag, composerImpl, updateChangedFlags, updateChangedFlags2, 0);
        return Unit.INSTANCE;
    }
}
