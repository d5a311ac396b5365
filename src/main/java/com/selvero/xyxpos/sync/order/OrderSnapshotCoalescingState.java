/*
 * Mutable holder of a latest generation number and a closed flag, with no synchronization of its
 * own.
 */
package com.selvero.xyxpos.sync.order;

public final class OrderSnapshotCoalescingState {
    public long latestGeneration;
    public boolean closed;
}
