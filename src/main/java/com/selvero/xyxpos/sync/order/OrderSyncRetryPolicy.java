/*
 * Holds a fixed retry delay list of 0, 1000, 3000 and 8000 ms, and a test comparing two sets of
 * strings.
 */
package com.selvero.xyxpos.sync.order;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class OrderSyncRetryPolicy {
    public static final List<Long> attemptDelaysMillis = ArraysKt.asList(new Long[]{0L, 1000L, 3000L, 8000L});

    /**
     * Returns true only when the first set is non-empty and shares no element with the second. For
     * example, {a, b} against {c} gives true, while {a, b} against {b} and an empty first set give
     * false.
     */
    public static boolean shouldAwaitRecipient(Set set, LinkedHashSet linkedHashSet) {
        if (!set.isEmpty()) {
            Iterable iterable = set;
            if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    if (linkedHashSet.contains((String) it.next())) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
