package com.selvero.xyxpos.sync.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class SyncTargetSendGate {
    /**
     * Equals 50 ms, which is 50,000,000 ns.
     */
    public static final long WAIT_VALIDATION_SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    public final ConcurrentHashMap locksByTarget = new ConcurrentHashMap<>();
}
