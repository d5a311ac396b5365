/*
 * Process-wide AtomicBoolean starting false; threads can claim it atomically without locking.
 */
package com.selvero.xyxpos.core.ui.authorization;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CoreCashDrawerActionKt {
    public static final AtomicBoolean cashDrawerExecuting = new AtomicBoolean(false);
}
