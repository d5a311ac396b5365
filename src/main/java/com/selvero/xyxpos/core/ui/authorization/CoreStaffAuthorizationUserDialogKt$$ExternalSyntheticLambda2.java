/*
 * Holds the arguments of a staff-authorization user-selection dialog call so Compose can run it
 * again. When invoked with a Composer and an Integer, it passes the title, user list, selected id,
 * the three callbacks and the composer to CoreStaffAuthorizationUserDialog, then returns Unit. The
 * Integer argument is unboxed but not used. The stored changed value feeds the flags passed on.
 */
package com.selvero.xyxpos.core.ui.authorization;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import com.selvero.xyxpos.core.util.AppHexFormatKt;

public final class CoreStaffAuthorizationUserDialogKt$$ExternalSyntheticLambda2 implements Function2 {
    public final int changed;
    public final Function1 onConfirm;
    public final Function0 onDismiss;
    public final Function1 onUserSelected;
    public final String selectedUserId;
    public final String title;
    public final List users;

    public CoreStaffAuthorizationUserDialogKt$$ExternalSyntheticLambda2(String title, List users, String selectedUserId, Function1 onUserSelected, Function0 onDismiss, Function1 onConfirm, int changed) {
        this.title = title;
        this.users = users;
        this.selectedUserId = selectedUserId;
        this.onUserSelected = onUserSelected;
        this.onDismiss = onDismiss;
        this.onConfirm = onConfirm;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a Composer, or the cast throws ClassCastException.
        Composer composerImpl = (Composer) obj;
        ((Integer) obj2).intValue();
        // ORs 1 into the stored flags before updateChangedFlags, so the low bit is always set on
        // this call.
        com.selvero.xyxpos.core.ui.authorization.HexFormatKt.CoreStaffAuthorizationUserDialog(this.title, this.users, this.selectedUserId, this.onUserSelected, this.onDismiss, this.onConfirm, composerImpl, AnchoredGroupPath.updateChangedFlags(this.changed | 1));
        return Unit.INSTANCE;
    }
}
