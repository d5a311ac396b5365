/*
 * Writes diagnostic trace lines for one flow, each tagged with the flow id, a sequence number,
 * elapsed time and thread, and only runs the work without logging when diagnostic is false. Point
 * events go through event, which splits long messages into numbered parts. span wraps synchronous
 * work in a begin event and an end event that carries wall and CPU durations, while run makes this
 * trace the active thread-local for a suspending block. Event sequence numbers and span ids come
 * from the same counter, so their values interleave.
 */
package com.selvero.xyxpos.core.log

import android.os.Debug
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * started is subtracted from System.nanoTime, so it must come from that clock; a difference of
 * 2_500_000 ns logs elapsedMs=2 because the division truncates.
 */
class CoreFlowTrace(
    val started: Long,
    val id: String,
    val diagnostic: Boolean
) {
    val sequence = AtomicLong()

    // Start state of one span; cpuNs and tid are -1 when they could not be read.
    class Timing(
        val spanId: Long,
        val stage: String,
        val startNs: Long,
        val cpuNs: Long,
        val tid: Int,
        val beginLogNs: Long
    )

    /**
     * A 1300-char string splits into 600, 600 and 100, or 599, 600 and 101 when char 599 is a high
     * surrogate.
     */
    private fun String.chunksForLog(chunkSizeChars: Int = 600): List<String> {
        val result = ArrayList<String>()
        var start = 0

        while (start < length) {
            var end = (start + chunkSizeChars).coerceAtMost(length)

            // 防止切断 emoji / 中文代理项
            if (end < length && this[end - 1].isHighSurrogate()) {
                end -= 1
            }

            result.add(substring(start, end))
            start = end
        }

        return result
    }

    fun event(stage: String, detail: String = "") {
        if (!diagnostic) return

        RxJavaPlugins.diagnosticOrNull(
            "flow=$id stage=$stage detail=$detail"
        ) {
            // seq is taken once per event, so all parts of one message share it and are told apart
            // by part and last.
            val seq = sequence.incrementAndGet()
            val elapsedMs =
                (System.nanoTime() - started) / 1_000_000L

            val elapsedRealtimeNs =
                SystemClock.elapsedRealtimeNanos()
            val tid = Process.myTid()

            val prefix =
                "flow=$id seq=$seq elapsedMs=$elapsedMs uptimeNs=$elapsedRealtimeNs tid=$tid "

            val message =
                "thread=${Thread.currentThread().name} stage=$stage $detail"

            val maxMessageChunkChars = 600

            // Part numbers start at 1, and last=true marks the final part, so a reader can rejoin
            // a message split across lines.
            val parts = message.chunksForLog(maxMessageChunkChars)
            parts.forEachIndexed { index, part ->
                val line = prefix +
                        " part=${index + 1} " +
                        "last=${index == parts.lastIndex} " +
                        part
                if (diagnostic) {
                    CoreLogger.i("FlowTrace", line)
                }
            }
        }
    }

    suspend fun <T> run(stage: String, action: suspend () -> T): T {
        if (!diagnostic) return action()
        // asContextElement sets active to this trace while the coroutine runs and restores the
        // previous value when it suspends or ends; the ok event is logged only when action
        // returns.
        return withContext(active.asContextElement(this)) {
            action().also { event("$stage.ok") }
        }
    }

    fun <T> span(stage: String, detail: String, action: () -> T): T {
        if (!diagnostic) return action()
        val message = "flow=$id stage=$stage detail=$detail"
        // timing is null when diagnosticOrNull yields null, and finishSpan then logs
        // end_without_timing instead of durations.
        val timing: Timing? = RxJavaPlugins.diagnosticOrNull(message) {
            beginSpan(stage, detail)
        }
        var failure: Throwable? = null

        try {
            return action()
        } catch (throwable: Throwable) {
            // failure is kept only so the finally block can report it; the throwable is rethrown
            // unchanged.
            failure = throwable
            throw throwable
        } finally {
            RxJavaPlugins.diagnosticOrNull(message) {
                finishSpan(timing, failure, stage, detail)
            }
            // The full stack trace is logged apart from the end event, which carries only the
            // exception's simple class name.
            val businessFailure = failure
            if (businessFailure != null) {
                RxJavaPlugins.diagnosticOrNull(
                    "$message businessFailure=${businessFailure.stackTraceToString()}"
                ) {
                    CoreLogger.i(
                        "FlowTrace",
                        "$message businessFailure=${businessFailure.stackTraceToString()}"
                    )
                }
            }
        }
    }

    private fun beginSpan(stage: String, detail: String): Timing {
        if (!diagnostic) {
            return Timing(-1L, stage, System.nanoTime(), -1L, -1, 0L)
        }
        val spanId = sequence.incrementAndGet()
        val beginStartNs = System.nanoTime()
        event(
            stage = "$stage.begin",
            detail = "span=$spanId $detail"
        )
        // beginLogNs is the cost of writing the begin event, kept apart from the span's own time.
        val beginLogNs = System.nanoTime() - beginStartNs

        return RxJavaPlugins.diagnosticOrNull(
            "flow=$id stage=$stage.begin_span detail=$detail"
        ) {
            val cpuStartNs = Debug.threadCpuTimeNanos()
            // startNs is read after the begin event is written, so wallMs leaves out the begin
            // logging.
            Timing(spanId, stage, System.nanoTime(), cpuStartNs, Process.myTid(), beginLogNs)
        } ?: Timing(spanId, stage, System.nanoTime(), -1L, -1, beginLogNs)
    }

    private fun finishSpan(timing: Timing?, failure: Throwable?, stage: String, detail: String) {
        // result is the failure's simple class name, such as IllegalStateException, or ok when
        // action returned.
        val result = failure?.javaClass?.simpleName ?: "ok"
        if (timing == null) {
            event("$stage.end_without_timing", "result=$result $detail")
            return
        }
        if (!diagnostic) return
        RxJavaPlugins.diagnosticOrNull(
            "flow=$id stage=${timing.stage}.end_span result=$result span=${timing.spanId}"
        ) {
            logSpanEnd(timing, result)
        }
    }

    private fun logSpanEnd(timing: Timing, result: String) {
        val wallDurationMs =
            (System.nanoTime() - timing.startNs) / 1_000_000L

        // CPU time is only comparable on the thread that started the span
        val cpuDurationMs =
            if (timing.cpuNs >= 0 && timing.tid == Process.myTid()) {
                (Debug.threadCpuTimeNanos() - timing.cpuNs) / 1_000_000L
            } else {
                -1L
            }

        // The end event takes its own seq from event, which differs from spanId, so begin and end
        // lines are paired by span=.
        event(
            stage = "${timing.stage}.end",
            detail = buildString {
                append("span=").append(timing.spanId)
                append(" result=").append(result)
                append(" wallMs=").append(wallDurationMs)
                append(" cpuMs=").append(cpuDurationMs)
                append(" beginLogNs=").append(timing.beginLogNs)
                append(" tid=").append(timing.tid)
            }
        )
    }

    companion object {
        @JvmField
        val active = ThreadLocal<CoreFlowTrace>()

        @JvmField
        val ids = AtomicLong()
    }
}
