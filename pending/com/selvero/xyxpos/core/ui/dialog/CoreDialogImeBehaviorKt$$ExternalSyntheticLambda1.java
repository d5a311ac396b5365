/*
 * Listens for global layout passes and, on each one, hands the captured view, Rect and Compose int
 * state to BaseDialogKt.rememberCoreDialogImeBottomPadding$lambda$3$0$updateInsets. The same Rect
 * instance is passed on every call, so the helper reuses one buffer across layout passes.
 */
package com.selvero.xyxpos.core.ui.dialog;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.compose.runtime.ParcelableSnapshotMutableIntState;

public final class CoreDialogImeBehaviorKt$$ExternalSyntheticLambda1 implements ViewTreeObserver.OnGlobalLayoutListener {

    // Instance Fields
    public final View view;

    public final Rect rect;

    public final ParcelableSnapshotMutableIntState state;

    public CoreDialogImeBehaviorKt$$ExternalSyntheticLambda1(View view, Rect rect, ParcelableSnapshotMutableIntState state) {
        this.view = view;
        this.rect = rect;
        this.state = state;
    }

    // Overrides
    @Override
    public final void onGlobalLayout() {
        Rect rect = this.rect;
        ParcelableSnapshotMutableIntState state = this.state;
        BaseDialogKt.rememberCoreDialogImeBottomPadding$lambda$3$0$updateInsets(this.view, rect, state);
    }
}
