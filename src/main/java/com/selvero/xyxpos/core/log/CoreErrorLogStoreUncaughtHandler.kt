/*
 * Logs an uncaught crash through CoreErrorLogStore.appendError. When no earlier handler was stored
 * it kills the process and exits with code 10. Otherwise it hands that handler a RuntimeException
 * carrying the original class name, the redacted message and the original stack trace, but not the
 * original throwable as its cause.
 */
package com.selvero.xyxpos.core.log

import android.os.Process
import kotlin.system.exitProcess

class CoreErrorLogStoreUncaughtHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        CoreErrorLogStore.appendError(
            tag = "UncaughtException",
            message = "thread=" + thread.name + ", message=" + throwable.message.orEmpty(),
            throwable = throwable
        )
        val previousHandler = CoreErrorLogStore.previousHandler
        if (previousHandler == null) {
            Process.killProcess(Process.myPid())
            exitProcess(10)
        } else {
            previousHandler.uncaughtException(
                thread,
                RuntimeException(
                    buildString {
                        append(throwable.javaClass.name)
                        val detail = CoreLogRedactor.redact(throwable.message.orEmpty())
                        if (!detail.isNullOrBlank()) {
                            append(": ")
                            append(detail)
                        }
                    }
                ).apply {
                    stackTrace = throwable.stackTrace
                }
            )
        }
    }
}
