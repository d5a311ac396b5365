/*
 * Holds one lazily created CorePrintCoordinator; get() creates it on the first call and returns
 * that same instance afterwards.
 */
package com.selvero.xyxpos.core.print.coordinator;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class CorePrintCoordinatorStore {
    public static final Lazy<CorePrintCoordinator> coordinator$delegate = LazyKt.lazy(CorePrintCoordinator::new);

    public static CorePrintCoordinator get() {
        return coordinator$delegate.getValue();
    }
}
