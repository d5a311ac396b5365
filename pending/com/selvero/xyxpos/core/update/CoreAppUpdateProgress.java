package com.selvero.xyxpos.core.update;

import com.selvero.xyxpos.core.base.BaseActivity$$ExternalSyntheticLambda8;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class CoreAppUpdateProgress {
    public static final StateFlowImpl current;

    /**
     * Volatile, so a write on one thread is visible to readers on others without locking.
     */
    public static volatile BaseActivity$$ExternalSyntheticLambda8 retryFromMaster;

    public static final ReadonlyStateFlow state;

    static {
        StateFlowImpl mutableCurrent = FlowKt.MutableStateFlow(new CoreAppUpdateProgressSnapshot(0, 15));
        current = mutableCurrent;
        state = new ReadonlyStateFlow(mutableCurrent);
    }

    public static void phase(CoreAppUpdatePhase phase) {
        StateFlowImpl flow;
        Object value;
        CoreAppUpdateProgressSnapshot updated;
        // Retries if another thread replaced the snapshot between read and set, so that update is
        // not lost. Only the phase changes; the other fields are copied.
        do {
            flow = current;
            value = flow.getValue();
            CoreAppUpdateProgressSnapshot snapshot = (CoreAppUpdateProgressSnapshot) value;
            updated = new CoreAppUpdateProgressSnapshot(phase, snapshot.downloaded, snapshot.total, snapshot.remainingSeconds);
        } while (!flow.compareAndSet(value, updated));
    }
}
