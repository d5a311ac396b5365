package com.selvero.xyxpos.core.coroutine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName

/**
 * Where coroutine failures nobody caught are reported; the application sets [reporter] at start.
 */
object WindowCompat {
    @Volatile
    @JvmField
    var reporter: ((tag: String, message: String, throwable: Throwable) -> Unit)? = null

    /** Reports [exception] under [owner]; without a reporter it goes to the thread's handler. */
    @JvmStatic
    fun report(owner: String, context: CoroutineContext, exception: Throwable) {
        val name = context[CoroutineName]?.name
        val message = "协程未捕获异常 owner=$owner" + (if (name != null) " coroutine=$name" else "")
        val current = reporter
        if (current != null) {
            current(owner, message, exception)
        } else {
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler?.uncaughtException(thread, exception)
        }
    }
}
