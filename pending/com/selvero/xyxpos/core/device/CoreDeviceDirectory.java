package com.selvero.xyxpos.core.device;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class CoreDeviceDirectory {

    public static final CoreDeviceDirectory INSTANCE = new CoreDeviceDirectory();

    public static final MutableStateFlow<Long> changes = StateFlowKt.MutableStateFlow(0L);

    @NonNull
    public static final StateFlow<Long> revision = FlowKt.asStateFlow(changes);

    /**
     * These hooks stay null until assigned; volatile makes an assignment visible across threads.
     */
    public static volatile Function0<Unit> loader;

    public static volatile Function1<? super String, Unit> discoveryAddresses;
    public static volatile Function1<? super String, Unit> onMasterHeartbeat;
    public static volatile Function1<? super UdpHeartbeatRepository.ForeignDevice, Unit> onForeignDevice;
    public static volatile Function1<? super HeartbeatInfo, Unit> heartbeatRevision;

    /**
     * synchronized keeps the read and increment atomic; concurrent unsynchronized calls could lose
     * a revision step.
     */
    public static synchronized void notifyChanged() {
        changes.setValue(changes.getValue() + 1L);
    }
}
