/*
 * Process-wide static state for the push binding: a pending-bind flag guarded by bindingLock, a
 * registration flag, a concurrent map of peer device statuses, the bound device serial and one
 * shared ServiceConnection. RealDataMqttServiceConnection clears bindingRequested under the lock
 * in both of its callbacks.
 */
package com.selvero.xyxpos.ordersystem.realdata;

import android.app.Service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RealDataMqttRefreshService extends Service {
    public static volatile boolean bindingRequested;
    public static final AtomicBoolean aliPushRegistered;
    public static final ConcurrentHashMap peerDeviceStatuses;
    public static final Object bindingLock;
    public static volatile String aliPushBoundDeviceSn;
    public static final RealDataMqttServiceConnection serviceConnection;

    static {
        new AtomicBoolean(false);
        aliPushRegistered = new AtomicBoolean(false);
        // A concurrent map, so the statuses can be read and updated from different threads without
        // extra locking.
        peerDeviceStatuses = new ConcurrentHashMap<>();
        bindingLock = new Object();
        aliPushBoundDeviceSn = "";
        serviceConnection = new RealDataMqttServiceConnection();
    }
}
