/*
 * Serves as a Compose restart callback taking a composer and an ignored second argument. It
 * captures a file card's image entry, three boolean states and a click action. On each call it
 * renders the card again through RecoveryTasksDialogKt.SettingBackgroundFileCard with the supplied
 * composer. It always passes updateChangedFlags(1) as the changed flags.
 */
package com.selvero.xyxpos.setting.dialog;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import com.selvero.xyxpos.core.storage.CoreLocalImageEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SettingBackgroundFileCardKt$$ExternalSyntheticLambda1 implements Function2 {
    /**
     * The captured values go back to SettingBackgroundFileCard in this same order, so reordering
     * them would silently swap arguments of matching types, such as the three booleans.
     */
    public final CoreLocalImageEntry f$0;
    public final boolean f$1;
    public final boolean f$2;
    public final boolean f$3;
    public final Function0 f$4;

    public SettingBackgroundFileCardKt$$ExternalSyntheticLambda1(CoreLocalImageEntry entry, boolean selected, boolean enabled, boolean busy, Function0 onClick, int changedFlags) {
        this.f$0 = entry;
        this.f$1 = selected;
        this.f$2 = enabled;
        this.f$3 = busy;
        this.f$4 = onClick;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        // The composer argument is cast to Composer, and the second argument is ignored.
        RecoveryTasksDialogKt.SettingBackgroundFileCard(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (Composer) composer, AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
