package com.selvero.xyxpos.core.update;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class CoreAppUpdateEngine {
    public static final StateFlowImpl busy;
    /**
     * Collectors get this read-only view, and busy is the writable backing flow.
     */
    public static final ReadonlyStateFlow workInProgress;
    public static final AtomicBoolean checking = new AtomicBoolean(false);
    public static final AtomicInteger activeDownloads = new AtomicInteger(0);
    public static final AtomicInteger automaticWork = new AtomicInteger(0);

    static {
        StateFlowImpl mutableBusy = FlowKt.MutableStateFlow(Boolean.FALSE);
        busy = mutableBusy;
        workInProgress = new ReadonlyStateFlow(mutableBusy);
    }

    /**
     * The flow does not watch the three counters, so call this after every change to them.
     */
    public static void publishBusy() {
        Boolean isBusy = checking.get() || activeDownloads.get() > 0 || automaticWork.get() > 0;
        StateFlowImpl state = busy;
        state.getClass();
        // A StateFlow emits nothing when the new value equals the current one.
        state.updateState(null, isBusy);
    }
}
