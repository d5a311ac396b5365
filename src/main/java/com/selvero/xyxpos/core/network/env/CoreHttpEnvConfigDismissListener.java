/*
 * Removes a lifecycle observer from its registry when a dialog is dismissed. The constructor
 * stores both. onDismiss does the removal, and does nothing when the registry is null.
 */
package com.selvero.xyxpos.core.network.env;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleObserver;

public final class CoreHttpEnvConfigDismissListener implements DialogInterface.OnDismissListener {
    public final  LifecycleRegistry lifecycle;
    public final  LifecycleObserver observer;

    public CoreHttpEnvConfigDismissListener(LifecycleRegistry lifecycle, LifecycleObserver observer) {
        this.lifecycle = lifecycle;
        this.observer = observer;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        LifecycleRegistry lifecycle = this.lifecycle;
        if (lifecycle != null) {
            lifecycle.removeObserver(this.observer);
        }
    }

}
