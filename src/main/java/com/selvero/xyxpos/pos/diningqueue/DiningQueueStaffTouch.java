/*
 * Holds one touch. The position and the down time are fixed at construction, while the up time is
 * snapshot state that Compose observes and that can be changed later.
 */
package com.selvero.xyxpos.pos.diningqueue;

import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.SnapshotLongStateKt;

public final class DiningQueueStaffTouch {
    public final long position;
    public final long downMillis;
    // starts at -1
    public final MutableLongState upMillis$delegate;

    public DiningQueueStaffTouch(long position, long downMillis) {
        this.position = position;
        this.downMillis = downMillis;
        upMillis$delegate = SnapshotLongStateKt.mutableLongStateOf(-1L);
    }
}
