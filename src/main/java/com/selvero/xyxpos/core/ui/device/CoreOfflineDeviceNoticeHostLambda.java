/*
 * Runs CoreOfflineDeviceNoticeHost again for a captured Activity. Kind 0 and every other kind make
 * the identical call, so kind has no effect on the result.
 */
package com.selvero.xyxpos.core.ui.device;

import android.app.Activity;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CoreOfflineDeviceNoticeHostLambda implements Function2 {

    public final int kind;
    public final Activity activity;

    /**
     * The changed argument is accepted but not stored, and the mask sent on each run is always
     * built from the constant 1.
     */
    public CoreOfflineDeviceNoticeHostLambda(Activity activity, int changed, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The composer passed in is used for the call, while the int passed with it is unboxed and
        // ignored; both branches return Unit.
        Composer composerImpl = (Composer) obj;
        ((Integer) obj2).intValue();
        switch (this.kind) {
            case 0:
                int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                CoreMandatoryUpdatePanelKt.CoreOfflineDeviceNoticeHost(this.activity, composerImpl, updateChangedFlags);
                break;
            default:
                int updateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(1);
                CoreMandatoryUpdatePanelKt.CoreOfflineDeviceNoticeHost(this.activity, composerImpl, updateChangedFlags2);
                break;
        }
        return Unit.INSTANCE;
    }
}
