package com.selvero.xyxpos.core.print.repository;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

/**
 * 内存中缓存的配置快照
 *
 */
public abstract class PrinterConfigSnapshots {

    /**
     * Starts as null, so readers must handle a snapshot that is not loaded yet.
     */
    public static final StateFlowImpl
            mutableState = FlowKt.MutableStateFlow(null);

    /**
     * A read-only view; writes go through mutableState.
     */
    public static final ReadonlyStateFlow
            state = new ReadonlyStateFlow(mutableState);

}
