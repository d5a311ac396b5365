/*
 * Two-argument function that draws an ActivityBackground: invoke casts its first argument to a
 * Composer, ignores the second, and passes the stored spec and adjusted flags.
 */
package com.selvero.xyxpos.core.base;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BaseActivityKt$$ExternalSyntheticLambda0 implements Function2 {
    /**
     * Picks a switch branch, but every branch makes the same ActivityBackground call, so any value
     * behaves alike.
     */
    public final int classId;
    public final ActivityBackgroundSpec spec;
    public final int flags;

    public BaseActivityKt$$ExternalSyntheticLambda0(ActivityBackgroundSpec activityBackgroundSpec, int flags, int classId) {
        this.classId = classId;
        this.spec = activityBackgroundSpec;
        this.flags = flags;
    }

    @Override
    public Object invoke(Object o, Object o0) {
        switch(this.classId) {
            case 0: {
                // flags | 1 sets the lowest bit before updateChangedFlags, and its result becomes
                // the changed-flags argument of ActivityBackground.
                int changedFlags = AnchoredGroupPath.updateChangedFlags(flags | 1);
                com.selvero.xyxpos.core.base.ActivityBackgroundKt.ActivityBackground(spec, (Composer) o, changedFlags);
                // Function2 must return an Object, so the call's result is reported as
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            }
            case 1: {
                int changedFlags = AnchoredGroupPath.updateChangedFlags(flags | 1);
                com.selvero.xyxpos.core.base.ActivityBackgroundKt.ActivityBackground(spec, (Composer) o, changedFlags);
                return Unit.INSTANCE;
            }
            default: {
                int changedFlags = AnchoredGroupPath.updateChangedFlags(flags | 1);
                com.selvero.xyxpos.core.base.ActivityBackgroundKt.ActivityBackground(spec, (Composer) o, changedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
