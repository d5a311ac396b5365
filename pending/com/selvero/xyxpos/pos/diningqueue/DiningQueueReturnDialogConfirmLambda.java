/*
 * Holds the arguments for one of two dialog composables and replays that call when invoked, with a
 * ComposerImpl as the first argument; the second argument is ignored. The constructor fixes which
 * call runs: the four-argument one picks DiningQueueReturnConfirm, and the three-argument one
 * picks CoreSelfPayOrderScanDialog.
 */
package com.selvero.xyxpos.pos.diningqueue;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DiningQueueReturnDialogConfirmLambda implements Function2 {
    // selects which composable invoke() calls
    public final int variant;
    /**
     * What this field means depends on variant: in variant 0 it is the confirm dialog's int value,
     * and in variant 1 it is the change flags.
     */
    public final int value;
    public final Function0 onCancel;
    public final Function0 onConfirm;

    public DiningQueueReturnDialogConfirmLambda(int value, Function0 onCancel, Function0 onConfirm, int changed) {
        this.variant = 0;
        this.value = value;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
    }

    public DiningQueueReturnDialogConfirmLambda(Function0 onClose, Function0 onRetry, int changed) {
        this.variant = 1;
        this.onCancel = onClose;
        this.onConfirm = onRetry;
        this.value = changed;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        switch (this.variant) {
            case 0:
                // Variant 0 passes change flags of just bit 1, so no stored field affects them.
                DiningQueueButtonKt.DiningQueueReturnConfirm(
                        this.value,
                        this.onCancel,
                        this.onConfirm,
                        (ComposerImpl) arg1,
                        AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            default:
                BaseDialogKt.CoreSelfPayOrderScanDialog(
                        this.onCancel,
                        this.onConfirm,
                        (ComposerImpl) arg1,
                        AnchoredGroupPath.updateChangedFlags(this.value | 1));
                return Unit.INSTANCE;
        }
    }
}
