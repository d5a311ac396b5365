package com.selvero.xyxpos.core.network.env;

import androidx.activity.ComponentDialog;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.internal.Utils_jvmKt;
import androidx.compose.runtime.snapshots.Snapshot$Companion$$ExternalSyntheticLambda0;

import com.selvero.xyxpos.core.base.BaseActivity$$ExternalSyntheticLambda5;
import com.selvero.xyxpos.core.base.BaseActivity$$ExternalSyntheticLambda8;
import com.selvero.xyxpos.core.ui.theme.ThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Two composable bodies share this class and are chosen by classId. 0 wraps the content in the
 * theme, and any other value draws the dialog itself.
 */
public final class CoreHttpEnvConfigDialogContent implements Function2 {
    public final int classId;

    public final CoreHttpEnvConfig config;
    public final ComponentDialog dialog;
    public final Snapshot$Companion$$ExternalSyntheticLambda0 callback;

    public CoreHttpEnvConfigDialogContent(CoreHttpEnvConfig config, ComponentDialog dialog,
            Snapshot$Companion$$ExternalSyntheticLambda0 callback, int classId) {
        this.classId = classId;
        this.config = config;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        int changed = (Integer) changedArg;
        switch (this.classId) {
            case 0:
                // Theme wrapper around the dialog content
                if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    // Passes the same config, dialog and callback with classId 1, so the inner
                    // lambda takes the default branch.
                    ThemeKt.OrderSystemTheme(0.0f, Utils_jvmKt.rememberComposableLambda(-33002243, new CoreHttpEnvConfigDialogContent(config, dialog, callback, 1), composer), composer, 48, 1);
                } else {
                    composer.skipToGroupEnd();
                }
                break;
            default:
                // Dialog content with remembered dismiss / confirm callbacks
                if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    ComponentDialog dialog = this.dialog;
                    boolean dialogChanged = composer.changedInstance(dialog);
                    Object onDismissValue = composer.rememberedValue();
                    NeverEqualPolicy empty = Composer$Companion.Empty;
                    // The lambda is rebuilt only for a new dialog instance or an empty slot.
                    // Otherwise the cached one is reused, so the child gets a stable argument.
                    if (dialogChanged || onDismissValue == empty) {
                        onDismissValue = new BaseActivity$$ExternalSyntheticLambda8(dialog, 15);
                        composer.updateRememberedValue(onDismissValue);
                    }

                    Function0 onDismiss = (Function0) onDismissValue;
                    final Snapshot$Companion$$ExternalSyntheticLambda0 callback = this.callback;
                    boolean callbackChanged = composer.changedInstance(callback);
                    // Remembered slots are read in call order, so dismiss must always be read
                    // before confirm.
                    Object onConfirmValue = composer.rememberedValue();
                    if (callbackChanged || onConfirmValue == empty) {
                        onConfirmValue = new BaseActivity$$ExternalSyntheticLambda5(callback, 7);
                        composer.updateRememberedValue(onConfirmValue);
                    }
                    CoreHttpEnvConfigDialogKt.CoreHttpEnvConfigDialog(this.config, onDismiss, (Function1) onConfirmValue, composer, 0);

                } else {
                    composer.skipToGroupEnd();
                }
                break;
        }
        return Unit.INSTANCE;
    }


}
