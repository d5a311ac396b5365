package com.selvero.xyxpos.core.network;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class CoreApiAvailabilityMonitor {
    public static final CoreApiAvailabilityMonitor INSTANCE = new CoreApiAvailabilityMonitor();
    /**
     * A single shared flow. The interceptor replaces the whole state value on each request.
     */
    public static final MutableStateFlow<CoreApiAvailabilityState> _state = StateFlowKt.MutableStateFlow(new CoreApiAvailabilityState(null, null, null, null, 31));

    /** After a network change nothing is known about the API until the next reply. */
    public static void markUnknown() {
        _state.setValue(new CoreApiAvailabilityState(CoreApiAvailability.UNKNOWN, null, null, null, 31));
    }
}
