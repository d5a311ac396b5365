package com.selvero.xyxpos.core.network;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

public final class CoreApiAvailabilityMonitor {
    public static final CoreApiAvailabilityMonitor INSTANCE = new CoreApiAvailabilityMonitor();
    /**
     * A single shared flow. The interceptor replaces the whole state value on each request.
     */
    public static final StateFlowImpl _state = FlowKt.MutableStateFlow(new CoreApiAvailabilityState(null, null, null, null, 31));
}
