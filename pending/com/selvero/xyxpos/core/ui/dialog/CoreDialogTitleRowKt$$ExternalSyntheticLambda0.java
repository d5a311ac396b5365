/*
 * One restartable Function2 shared by four composables, chosen by classId. A classId of 0 runs
 * BaseDialogKt.CoreDialogTitleRow, 1 runs DmsSettingEntryKt.SettingShopDeviceActionButton, 2 runs
 * RecoveryTasksDialogKt.RecoveryHeaderButton, and any other value runs
 * RecoveryTasksDialogKt.RecoveryTaskActionButton. The constructors store the captured arguments,
 * and invoke replays them with the Composer it receives. For case 0, arg holds a content lambda;
 * for the others it holds a String, so classId and the type in arg must agree or the cast in
 * invoke fails.
 */
package com.selvero.xyxpos.core.ui.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;

import com.selvero.xyxpos.setting.component.DmsSettingEntryKt;
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CoreDialogTitleRowKt$$ExternalSyntheticLambda0 implements Function2 {

    // Instance Fields
    public final Object arg;

    public final boolean flag1;

    public final boolean flag2;

    public final Modifier modifier;

    public final Function0 onClick;

    public final int changed;

    public final int changed2;

    // Selects which composable this shared lambda restarts
    public final int classId;

    /**
     * Fixes classId at 0, so invoke casts arg to ComposableLambdaImpl and calls the title row.
     */
    public CoreDialogTitleRowKt$$ExternalSyntheticLambda0(Function0 onClick, boolean flag1, boolean flag2, Modifier modifier, ComposableLambdaImpl arg, int changed, int changed2) {
        this.classId = 0;
        this.onClick = onClick;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.modifier = modifier;
        this.arg = arg;
        this.changed = changed;
        this.changed2 = changed2;
    }

    /**
     * Fixes classId at 1 and stores the text in arg for the settings button.
     */
    public CoreDialogTitleRowKt$$ExternalSyntheticLambda0(String text, boolean flag1, boolean flag2, Modifier modifier, Function0 onClick, int changed, int changed2) {
        this.classId = 1;
        this.arg = text;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.modifier = modifier;
        this.onClick = onClick;
        this.changed = changed;
        this.changed2 = changed2;
    }

    /**
     * Takes classId from the caller; 2 or any value other than 0 and 1 selects a recovery dialog
     * button, with arg holding the text.
     */
    public CoreDialogTitleRowKt$$ExternalSyntheticLambda0(String text, boolean flag1, boolean flag2, Function0 onClick, Modifier modifier, int changed, int changed2, int classId) {
        this.classId = classId;
        this.arg = text;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.onClick = onClick;
        this.modifier = modifier;
        this.changed = changed;
        this.changed2 = changed2;
    }

    // Overrides
    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.classId) {
            case 0: {
                ComposableLambdaImpl content = (ComposableLambdaImpl) this.arg;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // The Integer given to invoke is unboxed but not used; the mask stored at
                // construction, with bit 0 set, goes through updateChangedFlags instead.
                int changedFlags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
                BaseDialogKt.CoreDialogTitleRow(this.onClick, this.flag1, this.flag2, this.modifier, content, composer, changedFlags, this.changed2);
                return Unit.INSTANCE;
            }
            case 1: {
                String text = (String) this.arg;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // These callees take both masks first, then the composer, modifier, text, onClick
                // and the two flags, an order unlike the title row's.
                DmsSettingEntryKt.SettingShopDeviceActionButton(AnchoredGroupPath.updateChangedFlags(this.changed | 1), this.changed2, composer, this.modifier, text, this.onClick, this.flag1, this.flag2);
                return Unit.INSTANCE;
            }
            case 2: {
                String text = (String) this.arg;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                RecoveryTasksDialogKt.RecoveryHeaderButton(AnchoredGroupPath.updateChangedFlags(this.changed | 1), this.changed2, composer, this.modifier, text, this.onClick, this.flag1, this.flag2);
                return Unit.INSTANCE;
            }
            default: {
                String text = (String) this.arg;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                RecoveryTasksDialogKt.RecoveryTaskActionButton(AnchoredGroupPath.updateChangedFlags(this.changed | 1), this.changed2, composer, this.modifier, text, this.onClick, this.flag1, this.flag2);
                return Unit.INSTANCE;
            }
        }
    }
}
