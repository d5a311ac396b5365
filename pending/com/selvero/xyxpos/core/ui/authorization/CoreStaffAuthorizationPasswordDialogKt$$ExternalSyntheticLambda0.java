/*
 * Holds the arguments of a staff-authorization password dialog call so Compose can run that call
 * again. When invoked with a Composer and an Integer, it passes the eight stored values and the
 * composer to CoreStaffAuthorizationPasswordDialog on RxJavaPlugins, then returns Unit. The
 * Integer is unboxed and its value is not used.
 */
package com.selvero.xyxpos.core.ui.authorization;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import io.reactivex.plugins.RxJavaPlugins;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoreStaffAuthorizationPasswordDialogKt$$ExternalSyntheticLambda0 implements Function2 {
    public final Function0 onCancel;
    public final Function0 onConfirm;
    public final Function0 onDismiss;
    public final Function1 onPasswordChange;
    public final String password;
    public final boolean showPassword;
    public final String subtitle;
    public final String title;

    public CoreStaffAuthorizationPasswordDialogKt$$ExternalSyntheticLambda0(String title, String subtitle, Function1 onPasswordChange, Function0 onConfirm, Function0 onCancel, Function0 onDismiss, String password, boolean showPassword, int changedFlags) {
        this.title = title;
        this.subtitle = subtitle;
        this.onPasswordChange = onPasswordChange;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.onDismiss = onDismiss;
        this.password = password;
        this.showPassword = showPassword;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a Composer, or the cast throws ClassCastException.
        Composer composerImpl = (Composer) obj;
        ((Integer) obj2).intValue();
        // The changed flags come from the fixed value 28033 passed through
        // AnchoredGroupPath.updateChangedFlags.
        RxJavaPlugins.CoreStaffAuthorizationPasswordDialog(this.title, this.subtitle, this.onPasswordChange, this.onConfirm, this.onCancel, this.onDismiss, this.password, this.showPassword, composerImpl, AnchoredGroupPath.updateChangedFlags(28033));
        return Unit.INSTANCE;
    }
}
