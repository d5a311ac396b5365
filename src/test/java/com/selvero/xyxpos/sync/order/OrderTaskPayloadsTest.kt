/*
 * Checks that orderTaskPayloads splits a stable plan into META, CHUNK and COMPLETE payloads that a
 * SyncDataTaskReceiver reassembles exactly. Each payload is decoded and routed by kind to the
 * receiver under one session name. The COMPLETE step returns the content. The callback's last sent
 * count must equal the plan's chunk total, which this content makes 3.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import com.selvero.xyxpos.sync.task.SyncDataTaskMessageKind
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderTaskPayloadsTest {
    /** An order task sent as META, CHUNKs and COMPLETE comes out whole on the receiving side. */
    @Test
    fun chunkedOrderTaskReassemblesOnTheReceiver() {
        // "é" is two bytes in UTF-8, so the note alone is about 80,000 bytes. That size splits the
        // plan into three chunks.
        val content = "{\"taskType\":\"order_sync\",\"note\":\"" + "é".repeat(40_000) + "\"}"
        val plan = SyncDataTaskCodec.buildStablePlan("order_7.json", content, ORDER_SYNC_TASK_TYPE)
        val receiver = SyncDataTaskReceiver()
        var sentChunks = 0
        var received: String? = null
        // The callback may run several times. Only its last sent count is kept and compared with
        // totalChunks.
        orderTaskPayloads(plan) { sent, _ -> sentChunks = sent }.forEach { payload ->
            val message = requireNotNull(SyncDataTaskCodec.decodeMessage(payload.body))
            when (message.kind) {
                // The same session name on every call ties META, the chunks and COMPLETE to one
                // transfer.
                SyncDataTaskMessageKind.META -> receiver.onStart(requireNotNull(message.meta), "peer")
                SyncDataTaskMessageKind.CHUNK -> receiver.onChunk(requireNotNull(message.chunk), "peer")
                SyncDataTaskMessageKind.COMPLETE ->
                    received = receiver.onComplete(requireNotNull(message.complete), "peer").content
                SyncDataTaskMessageKind.RESULT -> error("a sender sends no RESULT")
            }
        }
        assertEquals(plan.meta.totalChunks, sentChunks)
        assertEquals(3, plan.meta.totalChunks)
        // The reassembled text must equal the original, including the multibyte characters.
        assertEquals(content, received)
    }
}
