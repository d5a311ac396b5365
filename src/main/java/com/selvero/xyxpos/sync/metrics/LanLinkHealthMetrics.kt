/*
 * Collects LAN link metrics. recordConnect and recordReceipt fold each outcome into the shared
 * accumulator on the caller's thread, then queue detail rows on the single writer thread. That
 * thread turns the rows into JSON lines and appends them to a per-SN file under
 * diagnosticsDirectory. filesBySn, pendingRowsBySn and pendingRowsWithoutSn have no lock, so
 * appendAsyncRows, writeEvent and onDeviceSnChanged must run on writer. Rows without an SN wait
 * until the next non-blank SN write or an SN-change callback. Rows for an SN wait until
 * diagnosticsDirectory is set.
 */
package com.selvero.xyxpos.sync.metrics

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.alibaba.fastjson.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.io.File
import java.util.concurrent.Executors
import kotlin.jvm.Volatile

/**
 * LAN 真实链路指标采集器。
 *
 * 对外 record* 方法同步完成内存聚合，磁盘写入交给单线程 writer 异步执行。
 * 指标按本地设备 SN 写入 JSONL 文件；SN 未就绪时先缓存，拿到设备号后再补写。
 */
object LanLinkHealthMetrics {

    /** record* 方法与窗口汇总共用的内存累加器。 */
    val accumulator = LanLinkMetricAccumulator()

    /**
     * One thread keeps rows in submission order and is the only guard for the unlocked buffers
     * below. It is a daemon thread, so it never holds the process open.
     */
    val writer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "lan-health-metrics").apply { isDaemon = true }
    }

    /**
     * While this is null, fileForSn returns null and rows stay buffered in pendingRowsBySn. They
     * are retried on the next append for the same SN.
     */
    @Volatile
    var diagnosticsDirectory: File? = null

    /**
     * oldSn is ignored. The work is posted to writer because onDeviceSnChanged touches
     * pendingRowsWithoutSn.
     */
    val deviceSnChangedListener = object : DeviceIdentifierUtils.DeviceSnChangedListener {
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            writer.execute { LanLinkHealthMetrics.onDeviceSnChanged(newSn) }
        }
    }

    /**
     * Holds the most recently opened file and is read only for error-log paths. It is volatile
     * because caller threads read it in their catch blocks.
     */
    @Volatile
    var metricFile: LanLinkMetricFile? = null

    /**
     * Entries are added by fileForSn and never removed, so each SN opens its file at most once.
     */
    val filesBySn = LinkedHashMap<String, LanLinkMetricFile>()
    /**
     * Rows for an SN that could not be written yet, either because there is no directory or the
     * append threw. The whole list is retried on the next append for that SN.
     */
    val pendingRowsBySn = LinkedHashMap<String, MutableList<String>>()
    val pendingRowsWithoutSn = mutableListOf<String>()

    /**
     * 记录一次连接尝试结果。
     *
     * 调用方可以在任意线程调用；本方法只做内存聚合和入队，磁盘写入由单线程 writer 延后执行。
     *
     * @param shopId 当前门店 id
     * @param address 目标地址
     * @param port 目标端口
     * @param durationMillis 本次尝试耗时
     * @param attempt 第几次尝试（第一次 = 1，大于 1 记为重试）
     * @param error 异常；null 表示连接成功
     */
    fun recordConnect(
        shopId: Long,
        localSn: String,
        address: String,
        port: Int,
        durationMillis: Long,
        attempt: Int,
        error: Throwable?
    ) {
        // Any failure is logged and swallowed, so metrics never break the connect path.
        try {
            // The key holds the address but not the port, so all ports of one address share a
            // bucket. For example, attempt = 3 counts as a retry, and a failure's result is the
            // exception class name.
            accumulator.record(
                key = LanLinkMetricKey("CONNECT", shopId, localSn, "", address),
                value = durationMillis,
                failed = error != null,
                retry = attempt > 1,
                result = if (error == null) "CONNECTED" else error::class.java.name
            )
            if (error != null) {
                val message = "port=$port attempt=$attempt durationMillis=$durationMillis\n${error.stackTraceToString()}"
                // 失败明细交给 writer 线程异步落盘
                val recordedAt = System.currentTimeMillis()
                // recordedAt is taken before queueing, so the row shows record time rather than
                // write time. Only failures produce a detail row.
                writer.execute { writeEvent(localSn, recordedAt, "CONNECT_FAILED", shopId, "", address, "FAILED", message) }
            }
        } catch (ex: Exception) {
            CoreLogger.e("LanLinkHealthMetrics", "LAN 指标采集失败 file=${metricFile?.file?.absolutePath}", ex)
        }
    }

    /**
     * 记录一次正式单据回执发送结果。
     *
     * 调用方可以在任意线程调用；本方法只做内存聚合和入队，磁盘写入由单线程 writer 延后执行。
     *
     * @param shopId 当前门店 id
     * @param durationMillis 本次回执耗时
     * @param taskId 正式单据任务 id，只写入明细消息
     * @param result 回执结果；非 SUCCESS 计为失败
     */
    fun recordReceipt(
        shopId: Long,
        durationMillis: Long,
        localSn: String,
        peerSn: String,
        taskId: String,
        result: String
    ) {
        try {
            // The match is exact, so any result other than "SUCCESS", including "success", counts
            // as a failure. The address is left empty and the peer SN goes into the key.
            accumulator.record(
                key = LanLinkMetricKey("FORMAL_RECEIPT", shopId, localSn, peerSn, ""),
                value = durationMillis,
                failed = result != "SUCCESS",
                result = result
            )
            val message = "taskId=$taskId durationMillis=$durationMillis"
            val recordedAt = System.currentTimeMillis()
            // Every receipt writes a detail row, unlike connects, which write one only on failure.
            writer.execute { writeEvent(localSn, recordedAt, "FORMAL_RECEIPT", shopId, peerSn, "", result, message) }
        } catch (ex: Exception) {
            CoreLogger.e("LanLinkHealthMetrics", "LAN 指标采集失败 file=${metricFile?.file?.absolutePath}", ex)
        }
    }

    /**
     * Writes one detail row (an event such as CONNECT_FAILED). Runs on the writer thread.
     */
    fun writeEvent(
        localSn: String,
        recordedAtMillis: Long,
        event: String,
        shopId: Long,
        peerSn: String,
        address: String,
        result: String,
        detail: String,
    ) {
        val row = JSONObject().apply {
            put("type", "EVENT")
            put("atMillis", recordedAtMillis)
            put("time", lanMetricLocalTime(recordedAtMillis))
            put("event", event)
            put("shopId", shopId)
            put("localSn", localSn)
            put("peerSn", peerSn)
            put("address", address)
            put("result", result)
            put("detail", detail)
        }.toJSONString()
        // A blank localSn sends this row to the no-SN holding list.
        appendAsyncRows(localSn, listOf(row))
    }

    /** Rows held for lack of an SN go to the new SN's file. Runs on the writer thread. */
    fun onDeviceSnChanged(newSn: String) {
        // With a blank SN or nothing held, the held rows stay where they are.
        if (newSn.isBlank() || pendingRowsWithoutSn.isEmpty()) return
        val held = pendingRowsWithoutSn.toList()
        pendingRowsWithoutSn.clear()
        appendAsyncRows(newSn, held)
    }

    /** Local wall-clock time of a metric, e.g. 2024-05-01 13:45:10.250. */
    fun lanMetricLocalTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(millis))

    /**
     * Appends rows to the SN's file, together with anything still buffered for that SN and any
     * rows held without an SN.
     */
    fun appendAsyncRows(sn: String, rows: List<String>) {
        if (rows.isEmpty()) return
        // The rows are held until a non-blank SN arrives here or through onDeviceSnChanged.
        if (sn.isBlank()) {
            pendingRowsWithoutSn.addAll(rows)
            CoreLogger.e("LanLinkHealthMetrics", "LAN 指标缺少设备 SN，等待设备号后写入 rows=${rows.joinToString("\n")}", null)
            return
        }
        // Order is kept: earlier unwritten rows for this SN, then no-SN rows, then the new rows.
        // For example, 2 buffered, 1 held and 3 new rows give one append of 6.
        val buffered = pendingRowsBySn.getOrPut(sn) { mutableListOf() }
        buffered.addAll(pendingRowsWithoutSn)
        pendingRowsWithoutSn.clear()
        buffered.addAll(rows)
        try {
            // A null file returns from inside the try before clear, so the rows stay buffered.
            val file = fileForSn(sn) ?: return
            file.append(buffered)
            // The buffer is cleared only after append returns. If append throws, every row stays
            // for the next attempt.
            buffered.clear()
        } catch (ex: Exception) {
            CoreLogger.e("LanLinkHealthMetrics", "LAN 指标写入失败 sn=$sn file=${filesBySn[sn]?.file?.absolutePath} rows=${buffered.size}", ex)
        }
    }

    fun fileForSn(sn: String): LanLinkMetricFile? {
        filesBySn[sn]?.let { return it }
        // With no directory, this returns null before the blank-SN check runs.
        val directory = diagnosticsDirectory ?: return null
        require(sn.isNotBlank()) { "LAN 指标文件必须有设备 SN" }
        // 文件名只保留安全字符，其余字节按 %XX 转义
        val encodedSn = sn.toByteArray(Charsets.UTF_8).joinToString("") { byte ->
            val code = byte.toInt() and 0xff
            // Bytes outside the kept ranges become %XX from their two nibbles. A space (0x20)
            // gives code ushr 4 = 2 and code and 0x0f = 0, so it becomes "%20". Each byte of a
            // multi-byte UTF-8 character is escaped separately.
            if (code in 0x30..0x39 || code in 0x41..0x5a || code in 0x61..0x7a || code == 0x2d || code == 0x2e || code == 0x5f) {
                code.toChar().toString()
            } else {
                "%" + "0123456789ABCDEF"[code ushr 4] + "0123456789ABCDEF"[code and 0x0f]
            }
        }
        // The file is cached per SN, and metricFile points at the latest one for error messages.
        return LanLinkMetricFile(File(directory, "lan-health_$encodedSn.jsonl")).also {
            filesBySn[sn] = it
            metricFile = it
        }
    }
}
