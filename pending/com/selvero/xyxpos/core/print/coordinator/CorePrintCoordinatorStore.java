package com.selvero.xyxpos.core.print.coordinator;

import com.selvero.xyxpos.core.util.OrderUtil$$ExternalSyntheticLambda7;

import kotlin.SynchronizedLazyImpl;
import kotlin.text.AppHexFormatKt;

public abstract class CorePrintCoordinatorStore {
    /**
     * Built on first get() under a lock, so every caller shares one CorePrintCoordinator.
     */
    public static final SynchronizedLazyImpl coordinator$delegate = AppHexFormatKt.lazy(new OrderUtil$$ExternalSyntheticLambda7(2));

    public static CorePrintCoordinator get() {
        return (CorePrintCoordinator) coordinator$delegate.getValue();
    }
}
