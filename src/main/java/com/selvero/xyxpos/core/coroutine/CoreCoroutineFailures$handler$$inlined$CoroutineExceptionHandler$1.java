/*
 * Coroutine exception handler that forwards failures to WindowCompat.report, tagged with the owner
 * string given at construction.
 */
package com.selvero.xyxpos.core.coroutine;



import java.util.concurrent.CancellationException;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;


/**
 * 统一处理未捕获的协程异常。
 *
 * <p>取消异常被忽略，其余异常交给 {@link WindowCompat} 上报，避免静默吞错。</p>
 */
public final class CoreCoroutineFailures$handler$$inlined$CoroutineExceptionHandler$1 extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final String owner;

    public CoreCoroutineFailures$handler$$inlined$CoroutineExceptionHandler$1(String owner) {
        // Registering under CoroutineExceptionHandler.Key lets the coroutine context find this
        // element as its exception handler.
        super(CoroutineExceptionHandler.Key);
        this.owner = owner;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // The instanceof test also skips every subclass of CancellationException, not only that
        // exact type.
        if (!(exception instanceof CancellationException)) {
            WindowCompat.report(this.owner, context, exception);
        }
    }
}
