/*
 * One Function2 class serves three composable callbacks. The constructor stores a selector, a
 * captured object and changed flags. invoke dispatches on the selector, casts the captured object
 * to the callee's parameter type and passes the composer through. Selectors 0 and 1 both render
 * ActivationScreenKt.ActivationModeIndicator, and any other selector renders
 * PrinterReceiptBasicInfoContentKt.PrinterBeepCard.
 */
package com.selvero.xyxpos.ordersystem.activation;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import com.selvero.xyxpos.setting.dialog.PrinterReceiptBasicInfoContentKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActivationStatusCardKt$$ExternalSyntheticLambda1 implements Function2 {
    public final int $r8$classId;
    public final Object f$0;
    public final int f$1;

    /**
     * The arguments are not in field order: the first int is the changed flags and the second is
     * the selector.
     */
    public ActivationStatusCardKt$$ExternalSyntheticLambda1(int changedFlags, int classId, Object captured) {
        this.$r8$classId = classId;
        this.f$0 = captured;
        this.f$1 = changedFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.$r8$classId) {
            case 0:
                ActivationUiState activationUiState = (ActivationUiState) this.f$0;
                // The stored flags get their lowest bit set before
                // AnchoredGroupPath.updateChangedFlags is called, so stored flags of 4 reach that
                // call as 5.
                ActivationScreenKt.ActivationModeIndicator(activationUiState, (Composer) composer, AnchoredGroupPath.updateChangedFlags(this.f$1 | 1));
                break;
            case 1:
                ActivationUiState activationUiState2 = (ActivationUiState) this.f$0;
                ActivationScreenKt.ActivationModeIndicator(activationUiState2, (Composer) composer, AnchoredGroupPath.updateChangedFlags(this.f$1 | 1));
                break;
            default:
                Modifier modifier = (Modifier) this.f$0;
                PrinterReceiptBasicInfoContentKt.PrinterBeepCard(modifier, (Composer) composer, AnchoredGroupPath.updateChangedFlags(this.f$1 | 1));
                break;
        }
        return Unit.INSTANCE;
    }
}
