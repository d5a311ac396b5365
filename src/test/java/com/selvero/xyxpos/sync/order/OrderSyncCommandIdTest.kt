/*
 * Checks that OrderSyncCommandId.fromJson gives the same id for an envelope whether commandId is
 * empty or already filled in, and whatever the key order. The id has the form "order-command-"
 * followed by 64 hex characters. Changing a value inside the envelope changes the id.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderSyncCommandIdTest {

    @Test
    fun receiverRecomputesTheSendersIdFromTheSignedEnvelope() {
        // The sender hashes the envelope while commandId is still empty, then sends it with the id.
        val unsigned = """{"commandId":"","order":{"id":7,"amount":12.50},"sourceSn":"POS-1","remark":null}"""
        val id = OrderSyncCommandId.fromJson(unsigned)
        // Same content with keys reordered at both levels and commandId filled in. The id must
        // still match, so it cannot depend on key order or on the commandId value.
        val received = """{"sourceSn":"POS-1","remark":null,"order":{"amount":12.50,"id":7},"commandId":"$id"}"""

        // 64 lowercase hex characters after the prefix.
        assertTrue(id.matches(Regex("order-command-[0-9a-f]{64}")))
        assertEquals(id, OrderSyncCommandId.fromJson(received))
    }

    @Test
    fun changedSnapshotGivesAnotherId() {
        val first = OrderSyncCommandId.fromJson("""{"commandId":"","order":{"id":7,"amount":12.50}}""")
        val second = OrderSyncCommandId.fromJson("""{"commandId":"","order":{"id":7,"amount":12.60}}""")

        // Only the amount differs, 12.50 against 12.60, yet the ids must differ.
        assertNotEquals(first, second)
    }
}
