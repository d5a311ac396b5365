/*
 * Appends redacted error entries to error.txt in the app's files directory, one locked write at a
 * time. Its guards cut long entries, reset the file when it grows too large or disk space runs
 * short, and prune older files under xlog. appendError does nothing until appContext is set, and
 * onUncaughtException sends crashes through CoreErrorLogStoreUncaughtHandler, which reads
 * previousHandler and writes through appendError. create, current and sync manage the
 * CoreFlowTrace held in CoreFlowTrace.active, running a block inside a span when the active trace
 * is diagnostic.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale

object CoreErrorLogStore {

    /**
     * Held across the whole check, reset and append sequence, so concurrent appendError calls in
     * this process don't interleave lines or resets.
     */
    val writeLock = Any()

    @Volatile
    var initialized = false

    @Volatile
    var previousHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Written into each log line right after the timestamp.
     */
    @Volatile
    var sourceName = "unknown"

    @Volatile
    var appContext: Context? = null

    fun create(stage: String, detail: String, diagnostic: Boolean): CoreFlowTrace {
        // A base-36 nanoTime plus an incrementing counter keeps ids distinct even for traces
        // created in the same nanosecond.
        val id = System.nanoTime().toString(36) + "-" + CoreFlowTrace.ids.incrementAndGet()
        val trace = CoreFlowTrace(System.nanoTime(), id, diagnostic)
        if (diagnostic) {
            RxJavaPlugins.diagnosticOrNull("flow=" + id + " stage=" + stage + ".click_or_start detail=" + detail) {
                "$trace stage=$stage detail=$detail"
            }
        }
        return trace
    }

    fun current(): CoreFlowTrace? = CoreFlowTrace.active.get()

    fun <T> sync(stage: String, detail: String, block: () -> T): T {
        val current = current()
        // Without an active diagnostic trace the block runs directly and no span is recorded.
        if (current?.diagnostic != true) {
            return block()
        }
        val outer = current()
        val active = outer ?: create(stage, detail, diagnostic = false)
        CoreFlowTrace.active.set(active)
        return try {
            active.span(stage, detail, block)
        } finally {
            // Restored in finally, so an exception thrown by the block still puts back the trace
            // that was active before.
            CoreFlowTrace.active.set(outer)
        }
    }

    fun appendError(tag: String, message: String, throwable: Throwable?) {
        val context = appContext ?: return
        val timestampDate = Date()
        val timestamp = CoreDateTimeFormatter.format(timestampDate, 'y' + "y" + "y" + "y" + "-MM-dd HH:mm:ss.SSS", Locale.US)
        val content = buildString {
            append('[').append(timestamp).append("] [")
            append(sourceName).append("] [")
            append(tag).append("] ")
            append(CoreLogRedactor.redact(message)).append('\n')
            if (throwable != null) {
                append(CoreLogRedactor.throwableSummary(throwable)).append('\n')
            }
        }.let { text ->
            if (text.length <= 64 * 1024) return@let text
            text.take(64 * 1024) + "\n...日志过长，已截断...\n"
        }

        synchronized(writeLock) {
            runCatching {
                val file = ensureErrorFile(context)
                // An unknown parent directory counts as unlimited space, so the space checks below
                // pass.
                val availableBytes = file.parentFile?.usableSpace ?: Long.MAX_VALUE
                if (availableBytes < 2L * 1024 * 1024) {
                    CoreStorageSpaceMonitor.notifyLowSpace(context, "error_log_low_space")
                    freeOldLogFiles(context)
                }
                // Free space is measured before freeOldLogFiles runs, so low space resets the file
                // even if pruning freed room; for example, a 1.5 MiB file with 10 MiB free is also
                // emptied to a one-line header before the entry is appended.
                if (file.exists() && (file.length() > 1024 * 1024 || availableBytes < 2L * 1024 * 1024)) {
                    file.writeText("日志达到大小限制或磁盘空间不足，已从 $timestamp 重新记录\n")
                }
                FileOutputStream(file, true).use { output ->
                    output.write(content.toByteArray(Charsets.UTF_8))
                }
            }.onFailure {
                // On failure the entry itself is dropped: old logs are pruned and error.txt is
                // overwritten with one recovery line carrying the redacted failure message, and a
                // second failure is only reported.
                CoreStorageSpaceMonitor.notifyLowSpace(context, "error_log_write_failed", it)
                runCatching {
                    freeOldLogFiles(context)
                    val file = ensureErrorFile(context)
                    file.writeText(
                        "[$timestamp] [$sourceName] [$tag] error log write recovered after failure: ${CoreLogRedactor.redact(it.message.orEmpty())}\n"
                    )
                }.onFailure { recoveryFailure ->
                    CoreStorageSpaceMonitor.notifyLowSpace(context, "error_log_recovery_failed", recoveryFailure)
                }
            }
        }
    }

    /** The process-wide uncaught-error handler that the application installs. */
    fun onUncaughtException(thread: Thread, throwable: Throwable) {
        CoreErrorLogStoreUncaughtHandler().uncaughtException(thread, throwable)
    }

    /**
     * Returns the File even when creation failed, so the later write fails inside appendError's
     * runCatching instead.
     */
    fun ensureErrorFile(context: Context): File {
        val file = File(context.filesDir, "error.txt")
        file.parentFile?.mkdirs()
        if (!file.exists()) {
            runCatching {
                file.createNewFile()
            }.onFailure {
                CoreStorageSpaceMonitor.notifyLowSpace(context, "error_log_create_file_failed", it)
            }
        }
        return file
    }

    fun freeOldLogFiles(context: Context) {
        // Example: with four regular files in xlog the three oldest by modification time are
        // deleted, and with zero or one file nothing is deleted.
        listOfNotNull(
            runCatching { File(context.filesDir, "xlog") }.getOrNull()
        ).distinctBy { it.absolutePath }.forEach { directory ->
            val files = directory.listFiles()
                ?.filter { it.isFile }
                .orEmpty()
                .sortedBy { it.lastModified() }
            // Keep only the last file of the sorted list.
            files.take((files.size - 1).coerceAtLeast(0)).forEach { stale ->
                runCatching { stale.delete() }
            }
        }
    }
}
