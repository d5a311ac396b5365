/*
 * Keeps failure state per printer in a concurrent map keyed by printer id; reset drops an entry,
 * and an absent id is a no-op.
 */
package com.selvero.xyxpos.core.print.execute;

import java.util.concurrent.ConcurrentHashMap;

public abstract class PrinterFailureCircuitBreaker {

    public static final ConcurrentHashMap<Long, PrinterFailureState> failureStates = new ConcurrentHashMap<>();

    public static void reset(long printerId) {
        failureStates.remove(Long.valueOf(printerId));
    }
}
