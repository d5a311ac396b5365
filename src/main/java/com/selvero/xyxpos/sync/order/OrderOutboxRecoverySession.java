/*
 * Recovery state for one request: the request itself, a role key, a mutable cursor to an outbox
 * row and a coroutine mutex. The mutex starts unlocked and the cursor starts null. This class
 * never locks the mutex itself, so any guarding of the cursor is left to its callers.
 */
package com.selvero.xyxpos.sync.order;

import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity;
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext;

import kotlinx.coroutines.sync.MutexImpl;

public final class OrderOutboxRecoverySession {
    public final String roleKey;
    public SyncOutboxEntity cursor;
    public final MutexImpl mutex;
    public final DeviceControlRequestContext request;

    public OrderOutboxRecoverySession(DeviceControlRequestContext request, String roleKey) {
        this.request = request;
        this.roleKey = roleKey;
        this.mutex = new MutexImpl(false);
    }

    public final SyncOutboxEntity getCursor() {
        return cursor;
    }

    public final MutexImpl getMutex() {
        return mutex;
    }
}
