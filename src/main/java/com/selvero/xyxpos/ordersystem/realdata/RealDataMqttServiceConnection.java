/*
 * ServiceConnection for the push service binding. Both callbacks reset the pending-bind flag under
 * the shared lock and log a warning. A disconnect also asks the push connection monitor to update
 * its MQTT state and then its Ali push state.
 */
package com.selvero.xyxpos.ordersystem.realdata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor;

public final class RealDataMqttServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The flag is volatile, but it is written under bindingLock so that this reset does not
        // interleave with other code that holds the same lock.
        synchronized (RealDataMqttRefreshService.bindingLock) {
            RealDataMqttRefreshService.bindingRequested = false;
        }
        // The binder passed in is not read or stored; the connection is only logged.
        CoreLogger.INSTANCE.w("RealDataMqttRefreshService", "push service bind returned unexpected binder");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (RealDataMqttRefreshService.bindingLock) {
            RealDataMqttRefreshService.bindingRequested = false;
        }
        CoreServerPushConnectionMonitor monitor = CoreServerPushConnectionMonitor.INSTANCE;
        // The monitor is refreshed after the flag is reset, MQTT first and then Ali push.
        monitor.updateMqttConnected();
        monitor.updateAliPushConnected();
        CoreLogger.INSTANCE.w("RealDataMqttRefreshService", "push service binding disconnected by system");
    }
}
