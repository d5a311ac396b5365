/*
 * Routes application logging either to android.util.Log before initialization or to XLog
 * afterwards, checking the initialized flag on every call. Every level except the discarded debug
 * one redacts messages through CoreLogRedactor. Errors are also copied to CoreErrorLogStore before
 * anything else happens. INFO output is filtered by tag sets and name patterns, while network
 * output skips only peer-communication tags and may pick its Android printer per call.
 * cleanExpiredLogs removes old log files using the same retention constant as the file printer.
 */
package com.selvero.xyxpos.core.log

import android.util.Log
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.FilePrinter
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object CoreLogger {

    /**
     * Until this is true, every level writes straight to android.util.Log instead of XLog.
     */
    @Volatile
    var initialized: Boolean = false

    /**
     * When either network printer is null, network falls back to XLog's default printers.
     */
    @Volatile
    var networkAndroidPrinter: Printer? = null

    @Volatile
    var networkFilePrinter: FilePrinter? = null

    /**
     * Tags dropped by both i and network. They are matched exactly and case-sensitively.
     */
    val peerCommunicationTags: Set<String> = setOf(
        "MasterSlaveSyncManager",
        "BusinessMessageManager",
        "SyncRoleResolver",
        "DeviceDiscoveryTrace",
        "LanDiscoveryResponder",
        "LanReceiveDispatcher",
        "LanSyncLocator",
        "LanSyncTransport",
        "InMemorySyncTransport",
        "LanControlRequests",
        "SyncDistributionMetrics",
        "SyncTransferTrace",
        "MasterDataSyncCodec",
        "OrderSyncTaskService",
        "OrderAuditListSync",
        "OrderListSync"
    )

    /**
     * Exact-match tags dropped only by i, so w, e and network still output them.
     */
    val suppressedInfoTags: Set<String> = setOf(
        "OrderSyncTaskService",
        "BusinessMessageManager",
        "MasterSlaveSyncManager",
        "SyncRoleResolver",
        "CacheWarmup",
        "RealDataSyncService",
        "ShopContext",
        "mDeskInfo",
        "mShopInfo",
        "RealDataSync",
        "SyncOrder",
        "orderSync",
        "OrderDishSelect",
        "KdsUiStateFactory",
        "GoodsInv",
        "OrderReport",
        "OrderReportQueue"
    )

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    val maintenanceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("CoreLogger"))

    fun d(tag: String, message: String) {
        // DEBUG 级别日志直接丢弃。
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        // The error store receives the raw message and throwable, before redaction and regardless
        // of initialization.
        CoreErrorLogStore.appendError(tag, message, throwable)
        val redactedMsg = CoreLogRedactor.redact(message)
        val throwableSummary = CoreLogRedactor.throwableSummary(throwable)
        // When the summary is blank, the detail is just the redacted message with no trailing
        // newline.
        val detail = if (throwableSummary.isBlank()) {
            redactedMsg
        } else {
            "$redactedMsg\n$throwableSummary"
        }
        if (!initialized) {
            Log.e(tag, detail)
            return
        }
        XLog.tag(tag).build().println(LogLevel.ERROR, detail)
    }

    fun i(tag: String, message: String) {
        // 对端通信与高频 INFO 标签不输出
        if (tag in peerCommunicationTags ||
            tag.endsWith("Trace", ignoreCase = true) ||
            tag.contains("Debug", ignoreCase = true) ||
            tag.contains("Diagnostic", ignoreCase = true) ||
            tag in suppressedInfoTags
        ) return
        // Only reached after the tag filter. For example, "SyncTransferTrace", "PrintDebugView"
        // and "netDiagnostics" never get here, because the suffix and substring checks ignore
        // case.
        val redactedMsg = CoreLogRedactor.redact(message)
        if (!initialized) {
            Log.i(tag, redactedMsg)
            return
        }

        XLog.tag(tag).build().println(LogLevel.INFO, redactedMsg)
    }

    fun network(
        tag: String,
        message: String,
        searchUrl: String = "",
        allowRaw: Boolean = false
    ) {
        // Unlike i, the suppressedInfoTags set and the Trace/Debug/Diagnostic patterns are not
        // applied here.
        if (tag in peerCommunicationTags) return
        // 仅在调用方允许且全局脱敏关闭时输出原文
        val rawOutput = allowRaw && !CoreLogRedactor.redactionEnabled
        // Raw output needs both the caller's allowRaw and global redaction being off. searchUrl is
        // redacted either way.
        val safeMsg = if (rawOutput) message else CoreLogRedactor.redact(message)
        val safeSearchUrl = CoreLogRedactor.redact(searchUrl)
        if (!initialized) {
            // Before initialization, output goes through a ValidationResult print call rather than
            // android.util.Log directly.
            ValidationResult(safeSearchUrl, rawOutput).println(LogLevel.INFO, tag, safeMsg)
            return
        }

        // Raw output or a non-blank searchUrl gets a fresh ValidationResult. Otherwise the shared
        // networkAndroidPrinter is used.
        val androidPrinter = if (rawOutput) {
            ValidationResult(safeSearchUrl, true)
        } else if (safeSearchUrl.isBlank()) {
            networkAndroidPrinter
        } else {
            ValidationResult(2, safeSearchUrl)
        }
        val filePrinter = networkFilePrinter
        // If the chosen Android printer or the file printer is missing, the message goes to XLog's
        // default printers instead.
        if (androidPrinter == null || filePrinter == null) {
            XLog.tag(tag).build().println(LogLevel.INFO, safeMsg)
            return
        }

        XLog.tag(tag).printers(androidPrinter, filePrinter).build().println(LogLevel.INFO, safeMsg)
    }

    /** Lifecycle and startup milestones, written at INFO under one tag. */
    fun recordMilestone(message: String) {
        i("Milestone", message)
    }

    fun w(tag: String, message: String) {
        val redactedMsg = CoreLogRedactor.redact(message)
        if (!initialized) {
            Log.w(tag, redactedMsg)
            return
        }
        XLog.tag(tag).build().println(LogLevel.WARN, redactedMsg)
    }

    /**
     * Deletes the files in [logDir] last written more than [LOG_RETENTION_MS] ago, the same age
     * limit as the file printer's clean strategy. Subdirectories are left alone.
     */
    fun cleanExpiredLogs(logDir: File) {
        // With the 259,200,000 ms limit, a file last modified three days and one second ago is
        // deleted.
        val expiredBefore = System.currentTimeMillis() - LOG_RETENTION_MS
        // listFiles returns null when logDir is not a readable directory, which makes this a
        // no-op. Failed deletes are swallowed.
        logDir.listFiles()
            ?.filter { it.isFile && it.lastModified() < expiredBefore }
            ?.forEach { runCatching { it.delete() } }
    }

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which is three days.
     */
    const val LOG_RETENTION_MS = 3L * 24 * 60 * 60 * 1000

}
