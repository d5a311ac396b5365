/*
 * Runs one of two composable bodies tied to a MutableState, chosen by kind. Kind 0 lays out a
 * BoxWithConstraints that fills the whole size, with a remembered composable lambda as content
 * that wraps BaseActivityLambda over the same state. Any other kind draws whatever Function2 the
 * state holds at that moment.
 */
package com.selvero.xyxpos.core.ui.device;

import androidx.compose.foundation.layout.OffsetKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.Utils_jvmKt;

import com.selvero.xyxpos.core.base.BaseActivityLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CoreMasterConnectionWindowLambda implements Function2 {

    public final int kind;
    public final MutableState state;

    public CoreMasterConnectionWindowLambda(MutableState mutableState, int i7) {
        this.kind = i7;
        this.state = mutableState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                Composer composerImpl = (Composer) obj;
                int intValue = (Integer) obj2;
                // When the low two bits of the changed int equal 2, the first argument is false
                // and the composer may skip to the group end. For example, 6 & 3 = 2 allows
                // skipping, while 3 & 3 = 3 forces execution.
                if (composerImpl.shouldExecute((intValue & 3) != 2, intValue & 1)) {
                    OffsetKt.BoxWithConstraints(SizeKt.FillWholeMaxSize, null, Utils_jvmKt.rememberComposableLambda(1907406360, new BaseActivityLambda(this.state, 3), composerImpl), composerImpl, 3078, 6);
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composerImpl2 = (Composer) obj;
                int intValue2 = (Integer) obj2;
                // Uses the same skip check as kind 0. If the body runs, the state's value must be
                // a Function2 or the cast throws, and reading it during composition makes later
                // changes to the state recompose this scope.
                if (composerImpl2.shouldExecute((intValue2 & 3) != 2, intValue2 & 1)) {
                    // Render the composable content currently held in the state.
                    ((Function2) this.state.getValue()).invoke(composerImpl2, 0);
                } else {
                    composerImpl2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
