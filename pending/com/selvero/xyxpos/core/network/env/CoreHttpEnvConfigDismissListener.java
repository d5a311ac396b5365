package com.selvero.xyxpos.core.network.env;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry$$ExternalSyntheticLambda0;

/**
 * Detaches a lifecycle observer once the dialog is dismissed.
 */
public final class CoreHttpEnvConfigDismissListener implements DialogInterface.OnDismissListener {
    public final  LifecycleRegistry lifecycle;
    public final  SavedStateRegistry$$ExternalSyntheticLambda0 observer;

    public CoreHttpEnvConfigDismissListener(LifecycleRegistry lifecycle, SavedStateRegistry$$ExternalSyntheticLambda0 observer) {
        this.lifecycle = lifecycle;
        this.observer = observer;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        LifecycleRegistry lifecycle = this.lifecycle;
        // A null lifecycle means there is nothing to detach, and dismiss does nothing.
        if (lifecycle != null) {
            lifecycle.removeObserver(this.observer);
        }
    }

}
