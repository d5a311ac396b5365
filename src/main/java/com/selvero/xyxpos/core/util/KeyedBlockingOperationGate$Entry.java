package com.selvero.xyxpos.core.util;

import java.util.concurrent.locks.ReentrantLock;

public final class KeyedBlockingOperationGate$Entry {
    public final ReentrantLock lock;
    /**
     * Starts at 0; a plain int, so updates from several threads need outside synchronization.
     */
    public int users;

    public KeyedBlockingOperationGate$Entry() {
        ReentrantLock reentrantLock = new ReentrantLock();
        this.lock = reentrantLock;
        this.users = 0;
    }
}
