/*
 * Bundles the arguments for one of four composable calls and replays that call when invoked with a
 * Composer and a changed-flags Integer. Each constructor stores a different id in $r8$classId and
 * puts its arguments into the shared fields f$0 to f$5, and invoke switches on that id to cast the
 * fields back and call the matching dialog or row. The casts in invoke depend on each
 * constructor's field layout, so the two must change together.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import com.selvero.xyxpos.core.language.AppLanguage;
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialogKt;
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt;
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt;

import java.math.BigDecimal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class CoreMasterRiskDialogKt$$ExternalSyntheticLambda1 implements Function2 {
    /**
     * Set only by the constructors: 1 for the language select dialog, 2 for the kitchen config
     * summary row, 3 for the cash drawer amount dialog, 0 for the master risk dialog.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * Holds a String for ids 0 and 2, a Function1 for id 1 and a BigDecimal for id 3; f$2 likewise
     * changes type with the id.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Function0 f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ CoreMasterRiskDialogKt$$ExternalSyntheticLambda1(Function0 function0, Function1 function1, AppLanguage appLanguage, boolean flag, int changed, int defaults) {
        this.$r8$classId = 1;
        this.f$1 = function0;
        this.f$0 = function1;
        this.f$2 = appLanguage;
        this.f$3 = flag;
        this.f$4 = changed;
        this.f$5 = defaults;
    }

    public /* synthetic */ CoreMasterRiskDialogKt$$ExternalSyntheticLambda1(String text, String text2, boolean flag, Function0 function0, int changed, int defaults) {
        this.$r8$classId = 2;
        this.f$0 = text;
        this.f$2 = text2;
        this.f$3 = flag;
        this.f$1 = function0;
        this.f$4 = changed;
        this.f$5 = defaults;
    }

    public /* synthetic */ CoreMasterRiskDialogKt$$ExternalSyntheticLambda1(BigDecimal bigDecimal, boolean flag, Function0 function0, Function1 function1, int changed, int defaults) {
        this.$r8$classId = 3;
        this.f$0 = bigDecimal;
        this.f$3 = flag;
        this.f$1 = function0;
        this.f$2 = function1;
        this.f$4 = changed;
        this.f$5 = defaults;
    }

    public /* synthetic */ CoreMasterRiskDialogKt$$ExternalSyntheticLambda1(String text, Function0 function0, Function0 function02, boolean flag, int changed, int defaults) {
        this.$r8$classId = 0;
        this.f$0 = text;
        this.f$1 = function0;
        this.f$2 = function02;
        this.f$3 = flag;
        this.f$4 = changed;
        this.f$5 = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        // Id 3 reaches the default branch, since no constructor sets any value other than 0 to 3.
        switch (this.$r8$classId) {
            case 0:
                // Here and in every branch, the Integer cast and getClass call that follow only
                // make the second argument fail fast unless it is a non-null Integer; its value is
                // not passed on.
                Composer composerImpl = (Composer) composerArg;
                ((Integer) changedArg).getClass();
                // The stored changed value gets its lowest bit set before going through
                // AnchoredGroupPath.updateChangedFlags, so 6 becomes 7 and 7 stays 7; the defaults
                // mask f$5 is passed unchanged.
                BaseDialogKt.CoreMasterRiskDialog((String) this.f$0, this.f$1, (Function0) this.f$2, this.f$3, composerImpl, AnchoredGroupPath.updateChangedFlags(this.f$4 | 1), this.f$5);
                return Unit.INSTANCE;
            case 1:
                Composer composerImpl2 = (Composer) composerArg;
                ((Integer) changedArg).getClass();
                CoreLanguageSelectDialogKt.CoreLanguageSelectDialog(this.f$1, (Function1) this.f$0, (AppLanguage) this.f$2, this.f$3, composerImpl2, AnchoredGroupPath.updateChangedFlags(this.f$4 | 1), this.f$5);
                return Unit.INSTANCE;
            case 2:
                Composer composerImpl3 = (Composer) composerArg;
                ((Integer) changedArg).getClass();
                PrinterConfigDialogKt.KitchenConfigSummaryRow((String) this.f$0, (String) this.f$2, this.f$3, this.f$1, composerImpl3, AnchoredGroupPath.updateChangedFlags(this.f$4 | 1), this.f$5);
                return Unit.INSTANCE;
            default:
                Composer composerImpl4 = (Composer) composerArg;
                ((Integer) changedArg).getClass();
                RecoveryTasksDialogKt.SettingCashDrawerInitialAmountDialog((BigDecimal) this.f$0, this.f$3, this.f$1, (Function1) this.f$2, composerImpl4, AnchoredGroupPath.updateChangedFlags(this.f$4 | 1), this.f$5);
                return Unit.INSTANCE;
        }
    }
}
