/*
 * Reads each peer's profile master-since time and compares the two values in reverse order.
 */
package com.selvero.xyxpos.sync.message;

import com.selvero.xyxpos.sync.model.SyncPeer;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders peers by masterSinceMillis, newest first.
 */
public final class BusinessMessageManagerKt$resolveBusinessMessageTargetSns$$inlined$compareByDescending$1 implements Comparator {
    @Override
    public int compare(Object t, Object t2) {
        // The arguments are swapped. With values 100 and 200, the call returns a positive number,
        // so 200 sorts first. Non-SyncPeer arguments throw ClassCastException.
        return ComparisonsKt.compareValues(((SyncPeer) t2).getProfile().getMasterSinceMillis(), ((SyncPeer) t).getProfile().getMasterSinceMillis());
    }
}
