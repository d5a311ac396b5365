/*
 * Runs a reboot command as a child process and reports whether it succeeded, waiting at most two
 * seconds for it to exit. executeRebootCommand drives the steps: waitForProcessExit polls for the
 * exit, readProcessText collects stderr, and closeProcessStreams plus destroy tidy up on every
 * path. logSysApiFailure sends an error's stack trace to the core log.
 */
@file:JvmName("CloseableKt")

package com.selvero.xyxpos.core.sysapi

import android.content.Context
import android.util.Log
import androidx.startup.StartupException
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeoutException

fun closeProcessStreams(process: Process?) {
    if (process == null) return
    // Each stream is closed in its own try, so one failing close does not leave the others open.
    try {
        process.outputStream.close()
    } catch (_: Exception) {
    }
    try {
        process.inputStream.close()
    } catch (_: Exception) {
    }
    try {
        process.errorStream.close()
    } catch (_: Exception) {
    }
}

fun executeRebootCommand(label: String, command: Array<String>): Boolean {
    var process: Process? = null
    val result: SysApiPowerCommandResult = try {
        // The array is cloned, so later changes to the caller's array cannot alter the command.
        process = Runtime.getRuntime().exec(command.clone())
        if (!waitForProcessExit(process)) {
            SysApiPowerCommandResult(
                false,
                true,
                false,
                -1,
                "timeout"
            )
        } else {
            val exitCode = process.exitValue()
            SysApiPowerCommandResult(
                true,
                false,
                false,
                exitCode,
                readProcessText(process)
            )
        }
    } catch (_: InterruptedException) {
        // Catching InterruptedException clears the thread's interrupt flag, so it is set again.
        // The exception comes from the sleep in waitForProcessExit.
        Thread.currentThread().interrupt()
        SysApiPowerCommandResult(
            false,
            false,
            true,
            -1,
            "interrupted"
        )
    } catch (exception: Exception) {
        SysApiPowerCommandResult(
            false,
            false,
            false,
            -1,
            exception.message
        )
    } finally {
        // Runs on every path, including after a timeout, where destroy ends the command that is
        // still running.
        closeProcessStreams(process)
        try {
            process?.destroy()
        } catch (_: Exception) {
        }
    }
    // Success needs a finished run with exit code 0, or any exit code when the trimmed stderr
    // reads Done, ignoring case.
    if (
        result.completed &&
        (
            result.exitCode == 0 ||
                "Done".equals(result.errorText?.trim(), ignoreCase = true)
            )
    ) {
        Log.i("SysApiPowerHelper", "使用 $label reboot 重启设备")
        return true
    }
    when {
        result.timedOut -> {
            Log.w("SysApiPowerHelper", "$label reboot 超时，已终止命令进程")
            throw StartupException(
                "reboot-command",
                TimeoutException("$label reboot timed out")
            )
        }
        result.interrupted -> {
            Log.w("SysApiPowerHelper", "$label reboot 被中断")
            SysApiManager.throwIfExecutionCancelled(null)
        }
        else -> Log.w(
            "SysApiPowerHelper",
            "$label reboot 失败 exitCode=${result.exitCode} error=${result.errorText}"
        )
    }
    return false
}

fun logSysApiFailure(operation: String, error: Throwable) {
    val summary = "SYSAPI operation=$operation"
    Log.w("SysApiPowerHelper", summary)
    val stack = StringWriter()
    error.printStackTrace(PrintWriter(stack))
    CoreLogger.network("SysApiPowerHelper", "$summary\n$stack", "", true)
}

/**
 * Joins stderr lines with single spaces, so "a" and "b" give "a b". A read error keeps the text
 * read so far.
 */
fun readProcessText(process: Process): String {
    val text = StringBuilder()
    try {
        BufferedReader(InputStreamReader(process.errorStream))
            .useLines { lines ->
                lines.forEach { line ->
                    if (text.isNotEmpty()) {
                        text.append(' ')
                    }
                    text.append(line)
                }
            }
    } catch (_: Exception) {
    }
    return text.toString()
}

fun waitForProcessExit(process: Process): Boolean {
    // Polls exitValue, which throws IllegalThreadStateException while the process runs, until the
    // two-second deadline passes.
    val deadlineNanos = System.nanoTime() + 2_000_000_000L
    while (true) {
        try {
            process.exitValue()
            return true
        } catch (_: IllegalThreadStateException) {
            val remainingNanos = deadlineNanos - System.nanoTime()
            if (remainingNanos <= 0L) {
                return false
            }
            // Sleeps at most 25 ms and at least 1 ms. With 10 ms left it sleeps 10 ms; with 0.4 ms
            // left the division gives 0, so it sleeps 1 ms.
            Thread.sleep(minOf(25L, maxOf(1L, remainingNanos / 1_000_000L)))
        }
    }
}
