/*
 * Tracks running update work through a check flag and two counters and publishes one combined busy
 * flag. Callers change checking, activeDownloads or automaticWork and then call publishBusy.
 * workInProgress is the read-only view that observers collect.
 */
package com.selvero.xyxpos.core.update;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class CoreAppUpdateEngine {
    public static final MutableStateFlow<Boolean> busy;
    public static final StateFlow<Boolean> workInProgress;
    public static final AtomicBoolean checking = new AtomicBoolean(false);
    public static final AtomicInteger activeDownloads = new AtomicInteger(0);
    public static final AtomicInteger automaticWork = new AtomicInteger(0);

    static {
        MutableStateFlow<Boolean> mutableBusy = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        busy = mutableBusy;
        workInProgress = FlowKt.asStateFlow(mutableBusy);
    }

    public static void publishBusy() {
        // True if any one source is active, e.g. checking false, downloads 0 and automatic work 2
        // give true; all three idle give false.
        Boolean isBusy = checking.get() || activeDownloads.get() > 0 || automaticWork.get() > 0;
        MutableStateFlow<Boolean> state = busy;
        state.getClass();
        state.setValue(isBusy);
    }
}
