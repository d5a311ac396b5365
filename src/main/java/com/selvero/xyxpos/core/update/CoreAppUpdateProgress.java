/*
 * Keeps the current update progress snapshot in a state flow, starting at REQUIRED with
 * downloaded, total and remaining seconds all zero. Observers read state, the read-only view.
 * phase() swaps only the phase. retryFromMaster is a volatile slot for a retry callback that other
 * code sets and calls.
 */
package com.selvero.xyxpos.core.update;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class CoreAppUpdateProgress {
    public static final MutableStateFlow<CoreAppUpdateProgressSnapshot> current;

    public static volatile Function0<Unit> retryFromMaster;

    public static final StateFlow<CoreAppUpdateProgressSnapshot> state;

    static {
        MutableStateFlow<CoreAppUpdateProgressSnapshot> mutableCurrent = StateFlowKt.MutableStateFlow(
                new CoreAppUpdateProgressSnapshot(CoreAppUpdatePhase.REQUIRED, 0L, 0L, 0));
        current = mutableCurrent;
        state = FlowKt.asStateFlow(mutableCurrent);
    }

    public static void phase(CoreAppUpdatePhase phase) {
        MutableStateFlow<CoreAppUpdateProgressSnapshot> flow;
        CoreAppUpdateProgressSnapshot value;
        CoreAppUpdateProgressSnapshot updated;
        // This compare-and-set loop retries with the newer snapshot when another thread replaced
        // it between the read and the write, so that writer's downloaded, total and remaining
        // values are kept.
        do {
            flow = current;
            value = flow.getValue();
            CoreAppUpdateProgressSnapshot snapshot = value;
            updated = new CoreAppUpdateProgressSnapshot(phase, snapshot.getDownloaded(), snapshot.getTotal(), snapshot.getRemainingSeconds());
        } while (!flow.compareAndSet(value, updated));
    }
}
