/*
 * Holds one process-wide printer configuration snapshot in a state flow that starts as null; state
 * exposes the same value read-only to collectors.
 */
package com.selvero.xyxpos.core.print.repository;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * 内存中缓存的配置快照
 *
 */
public abstract class PrinterConfigSnapshots {

    public static final MutableStateFlow<PrinterConfigSnapshot>
            mutableState = StateFlowKt.MutableStateFlow(null);

    public static final StateFlow<PrinterConfigSnapshot>
            state = FlowKt.asStateFlow(mutableState);

}
