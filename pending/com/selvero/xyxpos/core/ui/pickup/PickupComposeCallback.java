/*
 * Replays a deferred composable call. Each instance holds two captured objects, a boolean and a
 * branch number. When invoked with a Composer, it casts the stored objects to the types its branch
 * expects and forwards them to one of ten composable functions, covering pickup, settings,
 * printer, language, authorization, top bar and dining queue screens. Only the branch number picks
 * the target, so whoever builds an instance must pair it with objects of matching runtime types. A
 * mismatch only shows up as a ClassCastException inside invoke. Every branch ends by returning
 * Unit.
 */
package com.selvero.xyxpos.core.ui.pickup;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity;
import com.selvero.xyxpos.core.data.shop.ShopStallEntity;
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility;
import com.selvero.xyxpos.core.language.AppLanguage;
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialogKt;
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher;
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionHostKt;
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusUiState;
import com.selvero.xyxpos.pos.diningqueue.DiningQueueButtonKt;
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState;
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt;
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt;
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PickupComposeCallback implements Function2 {
    /**
     * Selects the switch branch in invoke: values 0 to 8 have their own case, and every other
     * value, including negatives, falls to the default case.
     */
    public final int classId;
    /**
     * Held as Object, so the real types of first and second depend on classId; for classId 1,
     * first is an AppLanguage and second a Function0.
     */
    public final Object first;
    public final Object second;
    /**
     * Passed to every target, but its position in the argument list differs between branches.
     */
    public final boolean flag;

    /**
     * Takes first, second, then flag; the constructor further down takes flag before the callback
     * but fills the same three fields.
     */
    public PickupComposeCallback(Object first, Object second, boolean flag, int changed, int classId) {
        this.classId = classId;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.classId) {
            // Reached for classId 9 and any other unmatched value, so an instance built with, say,
            // classId 12 still renders a table display area row and needs a DeskAreaEntity and a
            // Function0.
            default: {
                DeskAreaEntity deskAreaEntity = (DeskAreaEntity)this.first;
                Function0 function0 = (Function0)this.second;
                Composer composerImpl = (Composer)composer;
                // Only this branch passes 9 into updateChangedFlags; most other branches pass 1.
                int changedFlags = AnchoredGroupPath.updateChangedFlags(9);
                boolean flag = this.flag;
                RecoveryTasksDialogKt.TableDisplayAreaOptionRow(deskAreaEntity, flag, function0, composerImpl, changedFlags);
                break;
            }
            case 8: {
                KdsWorkResponsibility kdsWorkResponsibility = (KdsWorkResponsibility)this.first;
                Function0 function0 = (Function0)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                boolean flag = this.flag;
                PrinterConfigDialogKt.KdsWorkResponsibilityOptionRow(kdsWorkResponsibility, flag, function0, composerImpl, changedFlags);
                break;
            }
            case 7: {
                ShopStallEntity shopStallEntity = (ShopStallEntity)this.first;
                Function0 function0 = (Function0)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                boolean flag = this.flag;
                PrinterConfigDialogKt.KdsStallOptionRow(shopStallEntity, flag, function0, composerImpl, changedFlags);
                break;
            }
            // The toggle switch takes flag as its first argument, ahead of the modifier and
            // callback; the last constructor builds this case directly.
            case 6: {
                Modifier modifier = (Modifier)this.first;
                Function1 function1 = (Function1)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                boolean flag = this.flag;
                DmsSettingEntryKt.SettingToggleSwitch(flag, modifier, function1, composerImpl, changedFlags);
                break;
            }
            case 5: {
                SettingNavigationItemUiState state = (SettingNavigationItemUiState)this.first;
                Function0 function0 = (Function0)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                boolean flag = this.flag;
                DmsSettingEntryKt.SettingNavigationItem(state, flag, function0, composerImpl, changedFlags);
                break;
            }
            // Both stored objects are callbacks here, passed in stored order ahead of flag, so
            // swapping them at construction swaps confirm and dismiss.
            case 4: {
                Function0 onConfirm = (Function0)this.first;
                Function0 onDismiss = (Function0)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                boolean flag = this.flag;
                DiningQueueButtonKt.DiningQueueStaffModeConfirmDialog(onConfirm, onDismiss, flag, composerImpl, changedFlags);
                break;
            }
            case 3: {
                PosTopBarStatusUiState state = (PosTopBarStatusUiState)this.first;
                Function1 function1 = (Function1)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                boolean flag = this.flag;
                CollectionsKt__IterablesKt.PosTopBarLiveStatusChip(state, function1, flag, composerImpl, changedFlags);
                break;
            }
            case 2: {
                CoreAuthorizedActionDispatcher dispatcher = (CoreAuthorizedActionDispatcher)this.first;
                // Requires a ComposableLambdaImpl rather than the plain Function0 or Function1 the
                // other branches cast to, and passes 0x181 into updateChangedFlags.
                ComposableLambdaImpl content = (ComposableLambdaImpl)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(0x181);
                boolean flag = this.flag;
                CoreAuthorizedActionHostKt.CoreAuthorizedActionHost(dispatcher, flag, content, composerImpl, changedFlags);
                break;
            }
            case 1: {
                AppLanguage appLanguage = (AppLanguage)this.first;
                Function0 function0 = (Function0)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                boolean flag = this.flag;
                CoreLanguageSelectDialogKt.LanguageSelectionRow(appLanguage, flag, function0, composerImpl, changedFlags);
                break;
            }
            case 0: {
                // Both stored objects must be Strings here, and flag is passed last.
                String title = (String)this.first;
                String string = (String)this.second;
                Composer composerImpl = (Composer)composer;
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                PickupBoardKt.PickupCallReminder(title, string, this.flag, composerImpl, changedFlags);
                break;
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Takes flag before the callback but assigns the same fields as the first constructor, so both
     * forms dispatch identically for a given classId.
     */
    public PickupComposeCallback(Object first, boolean flag, Function function, int changed, int classId) {
        this.classId = classId;
        this.first = first;
        this.flag = flag;
        this.second = function;
    }

    /**
     * Fixes classId at 6, the SettingToggleSwitch branch, storing the Modifier as first and the
     * Function1 as second to match that branch's casts.
     */
    public PickupComposeCallback(boolean flag, Modifier modifier, Function1 function1, int changed) {
        this.classId = 6;
        this.flag = flag;
        this.first = modifier;
        this.second = function1;
    }
}
