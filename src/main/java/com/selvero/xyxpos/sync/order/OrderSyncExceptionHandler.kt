/*
 * A coroutine exception handler that only logs uncaught background failures. The caller supplies
 * its context key.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class OrderSyncExceptionHandler(
    key: CoroutineContext.Key<*>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * 功能：捕获OrderSyncTaskService未捕获异常
     * 参数：exception 异常
     *      context 上下文
     * 返回值：无
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only logs the exception, so the failure does not go any further than this log entry.
        CoreLogger.e("OrderSyncTaskService", "order sync background task failed", exception)
    }
}
