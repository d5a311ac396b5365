/*
 * Handles the two SysApi service callbacks for one Binding. A connect marks that binding connected
 * once, refreshes device identifiers and notifies listeners; a disconnect retires it, advances the
 * manager's generation, unbinds it, notifies listeners and posts a reconnect one second later.
 * State is read and changed only under manager.bindLock, while SDK calls, the refresh and listener
 * callbacks run outside it.
 */
package com.selvero.xyxpos.core.sysapi;

import android.util.Log;

import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;

/** Receives the SysApi service callbacks for one binding attempt. */
public final class SysApiListener implements SysApiManager.SysApiCallback {
    final SysApiManager manager;
    final SysApiManager.Binding binding;

    public SysApiListener(SysApiManager manager, SysApiManager.Binding binding) {
        this.manager = manager;
        this.binding = binding;
    }

    public void onConnectedCallback() {
        boolean started;
        synchronized (manager.bindLock) {
            // Test and set in one locked step, so of two connect callbacks for the same binding
            // only the first goes on.
            started = manager.isCurrent(binding) && !binding.connected;
            if (started) {
                binding.connected = true;
            }
        }
        if (!started) {
            SysApiManager.logRetired(binding, "connected", null);
            // For a current binding already connected this returns without unbinding, because the
            // binding is not retired.
            manager.closeRetiredBinding(binding, true);
            return;
        }
        if (!manager.canNotify(binding, binding.generation, true)) {
            return;
        }
        try {
            // The supplier reports whether this binding is still current and connected at the time
            // it is asked.
            DeviceIdentifierUtils.INSTANCE.refreshAfterSysApiConnected(manager.mContext,
                () -> manager.canNotify(binding, binding.generation, true));
        } catch (RuntimeException | LinkageError throwable) {
            SysApiManager.logFailure("refresh-sn", binding.generation, null, throwable);
        }
        SysApiManager.notifyListeners(manager, binding, binding.generation, true, "connected",
            null, (listener) -> listener.onConnectedCallback());
    }

    public void onDisconnectCallback() {
        long expectedGeneration;
        SysApiManager.Binding oldBinding;
        synchronized (manager.bindLock) {
            if (!manager.isCurrent(binding)) {
                SysApiManager.logRetired(binding, "disconnected", null);
                return;
            }
            oldBinding = binding;
            // Retiring, clearing currentBinding and incrementing together make later checks for
            // this binding fail; generation 4 disconnecting leaves bindingGeneration at 5, which
            // the reconnect task carries.
            oldBinding.retired = true;
            oldBinding.connected = false;
            manager.currentBinding = null;
            expectedGeneration = ++manager.bindingGeneration;
        }
        manager.closeRetiredBinding(oldBinding, false);
        Log.w(SysApiManager.TAG, "SysApi 服务已断开 generation=" + binding.generation);
        // requireConnected is false because currentBinding is now null; a bind in the meantime
        // stops the notification.
        SysApiManager.notifyListeners(manager, binding, expectedGeneration, false, "disconnected",
            null, (l) -> l.onDisconnectCallback());
        // The task rebinds only if no bind has consumed or advanced the captured generation during
        // the one second delay.
        manager.mainHandler.postDelayed(
            new SysApiTask(this, binding, expectedGeneration, 0), 1000);
    }
}
