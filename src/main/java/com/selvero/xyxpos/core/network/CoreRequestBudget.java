/*
 * Computes a System.nanoTime deadline millis ahead, never later than a deadline already stored for
 * the current thread.
 */
package com.selvero.xyxpos.core.network;

import java.util.concurrent.TimeUnit;

public abstract class CoreRequestBudget {
    public static final ThreadLocal deadline = new ThreadLocal();

    public static long endingAt(long millis) {
        // Zero or negative millis fail. For example, 500 ms with a thread deadline 200 ms away
        // returns the earlier deadline.
        if (!(millis > 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long nanoTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        Long current = (Long) deadline.get();
        return current != null ? Math.min(current.longValue(), nanoTime) : nanoTime;
    }
}
