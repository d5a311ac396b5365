/*
 * Holds the arguments of one composable call so that the call can be run again. A constructor
 * stores the arguments in untyped slots. When invoke is called with a Composer and an int, it
 * casts the slots back to the types of the composable that kind selects and calls that composable.
 * Kind 0 runs CoreConnectionProgressPanel, kind 1 runs ActivationStatusPanel, and any other kind
 * runs SettingAppearanceOptionRow.
 */
package com.selvero.xyxpos.core.ui.device;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import com.selvero.xyxpos.ordersystem.activation.ActivationScreenKt;
import com.selvero.xyxpos.ordersystem.activation.ActivationUiState;
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Recompose callback shared by several composables; {@code kind} selects which one is re-invoked.
 */
public final class CoreConnectionProgressPanelLambda implements Function2 {
    /**
     * The ActivationUiState constructor sets this to 1, and the String constructor sets it from
     * its last argument; only invoke reads it.
     */
    public final int kind;
    /**
     * slot0 through slot5 hold positional arguments whose types depend on kind, so each case casts
     * them differently; slot5 is the only one typed as a kotlin Function.
     */
    public final Object slot0;
    public final Object slot1;
    public final Object slot2;
    public final Object slot3;
    /**
     * The single boolean argument; it is passed through as is, sixth in cases 0 and default and
     * fifth in case 1.
     */
    public final boolean flag;
    public final Object slot4;
    public final Function slot5;
    /**
     * slot7 is the caller's changed mask, and invoke sets its low bit before passing it through
     * updateChangedFlags. slot8 is passed unchanged as the last argument.
     */
    public final int slot7;
    public final int slot8;

    /**
     * Sets kind to 1, so the slots hold exactly the types that case 1 casts to.
     */
    public CoreConnectionProgressPanelLambda(ActivationUiState activationUiState, Function0 function0, Function0 function02, Modifier modifier, boolean z, Function0 function03, Function0 function04, int i7, int i8) {
        this.kind = 1;
        this.slot0 = activationUiState;
        this.slot1 = function0;
        this.slot2 = function02;
        this.slot3 = modifier;
        this.flag = z;
        this.slot4 = function03;
        this.slot5 = function04;
        this.slot7 = i7;
        this.slot8 = i8;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i7 = this.kind;
        switch (i7) {
            case 0:
                String str = (String) this.slot0;
                String str2 = (String) this.slot1;
                String str3 = (String) this.slot2;
                Modifier modifier = (Modifier) this.slot3;
                Float f = (Float) this.slot4;
                Function2 function2 = (Function2) this.slot5;
                Composer composerImpl = (Composer) obj;
                ((Integer) obj2).intValue();
                // Example: a slot7 of 6 becomes 6 | 1 = 7 before updateChangedFlags sees it.
                int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(this.slot7 | 1);
                CoreMandatoryUpdatePanelKt.CoreConnectionProgressPanel(str, str2, str3, modifier, f, this.flag, function2, composerImpl, updateChangedFlags, this.slot8);
                break;
            case 1:
                ActivationUiState activationUiState = (ActivationUiState) this.slot0;
                Function0 function0 = (Function0) this.slot1;
                Function0 function02 = (Function0) this.slot2;
                Modifier modifier2 = (Modifier) this.slot3;
                Function0 function03 = (Function0) this.slot4;
                Function0 function04 = (Function0) this.slot5;
                Composer composerImpl2 = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(this.slot7 | 1);
                ActivationScreenKt.ActivationStatusPanel(activationUiState, function0, function02, modifier2, this.flag, function03, function04, composerImpl2, updateChangedFlags2, this.slot8);
                break;
            default:
                String str4 = (String) this.slot0;
                String str5 = (String) this.slot1;
                // In the default case slot2 must be a List, slot3 a Function3, and slot4 and slot5
                // Function1 values, or these casts throw.
                List list = (List) this.slot2;
                Function3 function3 = (Function3) this.slot3;
                Function1 function1 = (Function1) this.slot4;
                Function1 function12 = (Function1) this.slot5;
                Composer composerImpl3 = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags3 = AnchoredGroupPath.updateChangedFlags(this.slot7 | 1);
                DmsSettingEntryKt.SettingAppearanceOptionRow(str4, str5, list, function3, function1, this.flag, function12, composerImpl3, updateChangedFlags3, this.slot8);
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * kind comes from the last parameter, and the runtime types of obj, obj2, obj3 and function
     * must fit the case it selects, or the casts in invoke throw ClassCastException. For kind 0
     * they must be a String, a Modifier, a Float and a Function2.
     */
    public CoreConnectionProgressPanelLambda(String str, String str2, Object obj, Object obj2, Object obj3, boolean z, Function function, int i7, int i8, int i2) {
        this.kind = i2;
        this.slot0 = str;
        this.slot1 = str2;
        this.slot2 = obj;
        this.slot3 = obj2;
        this.slot4 = obj3;
        this.flag = z;
        this.slot5 = function;
        this.slot7 = i7;
        this.slot8 = i8;
    }
}
