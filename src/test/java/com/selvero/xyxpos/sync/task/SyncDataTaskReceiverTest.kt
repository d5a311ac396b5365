/*
 * Tests SyncDataTaskReceiver. `chunks` cuts a plan's content bytes into Base64 chunks the way a
 * sender would. One test delivers every chunk in reverse order and expects the original text plus
 * full chunk and byte counts. The other drops the first chunk and expects the first completion to
 * fail and the second to find no session.
 */
package com.selvero.xyxpos.sync.task

import android.app.Application
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric supplies android.util.Base64 on the JVM, which `chunks` uses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncDataTaskReceiverTest {

    /**
     * Chunk i covers bytes [i × chunkSize, min(size, (i + 1) × chunkSize)), so only the last chunk
     * can be shorter. For example, with a chunk size of 100 and 250 bytes, the ranges are 0–100,
     * 100–200 and 200–250.
     */
    private fun chunks(plan: SyncDataTaskPlan): List<SyncDataTaskChunk> =
        (0 until plan.meta.totalChunks).map { index ->
            val from = index * plan.meta.chunkSize
            val to = minOf(plan.contentBytes.size, from + plan.meta.chunkSize)
            SyncDataTaskChunk(
                plan.meta.taskId,
                index,
                plan.meta.totalChunks,
                Base64.encodeToString(plan.contentBytes.copyOfRange(from, to), Base64.NO_WRAP),
            )
        }

    @Test
    fun chunkedTaskIsReassembledFromAnyOrder() {
        // Non-ASCII text means chunk boundaries, which fall on byte offsets, can split a
        // character. The text is therefore only correct if it is decoded after all chunks are
        // joined.
        val content = "订单".repeat(20_000) + "end"
        val plan = SyncDataTaskCodec.buildStablePlan("orders.json", content, "order_snapshot")
        val receiver = SyncDataTaskReceiver()
        receiver.onStart(plan.meta, "peer-a")
        // Chunks arrive last-first, so the receiver has to place each one by its index rather than
        // by arrival order.
        chunks(plan).reversed().forEach { receiver.onChunk(it, "peer-a") }

        val result = receiver.onComplete(SyncDataTaskComplete(plan.meta.taskId), "peer-a")

        assertEquals(content, result.content)
        assertEquals(plan.meta.totalChunks, result.progress.receivedChunks)
        // Byte count and chunk count are checked separately. Together they show no chunk was
        // counted twice or lost.
        assertEquals(plan.contentBytes.size, result.progress.receivedBytes)
    }

    @Test
    fun completionWithMissingChunkFailsAndDropsSession() {
        val plan = SyncDataTaskCodec.buildStablePlan("orders.json", "x".repeat(70_000), "order_snapshot")
        val receiver = SyncDataTaskReceiver()
        receiver.onStart(plan.meta, "peer-a")
        // drop(1) loses chunk 0, so at completion the receiver holds every chunk except the first.
        chunks(plan).drop(1).forEach { receiver.onChunk(it, "peer-a") }

        assertThrows(IllegalStateException::class.java) {
            receiver.onComplete(SyncDataTaskComplete(plan.meta.taskId), "peer-a")
        }
        // The second completion finds no session for the task, which shows the failed completion
        // removed it.
        val missing = assertThrows(SyncTaskReceiveUnavailableException::class.java) {
            receiver.onComplete(SyncDataTaskComplete(plan.meta.taskId), "peer-a")
        }
        assertEquals("TASK_SESSION_MISSING", missing.errorCode)
    }
}
