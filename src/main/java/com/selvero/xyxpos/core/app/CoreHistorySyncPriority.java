/*
 * Holds one shared UiApplier instance, created with the argument 28.
 */
package com.selvero.xyxpos.core.app;

public abstract class CoreHistorySyncPriority {
    public static final UiApplier window = new UiApplier(28);
}
