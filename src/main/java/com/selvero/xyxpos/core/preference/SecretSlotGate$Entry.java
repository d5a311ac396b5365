/*
 * Pairs a reentrant lock with a plain, unsynchronized users counter.
 */
package com.selvero.xyxpos.core.preference;

import java.util.concurrent.locks.ReentrantLock;

public final class SecretSlotGate$Entry {
    public final ReentrantLock lock = new ReentrantLock();
    public int users = 0;
}
