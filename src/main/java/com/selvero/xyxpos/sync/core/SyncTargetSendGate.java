/*
 * Holds a fixed 50-millisecond wait slice expressed in nanoseconds and a thread-safe map of
 * reentrant locks keyed by target string.
 */
package com.selvero.xyxpos.sync.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class SyncTargetSendGate {
    public static final long WAIT_VALIDATION_SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    public final ConcurrentHashMap<String, ReentrantLock> locksByTarget = new ConcurrentHashMap<>();
}
