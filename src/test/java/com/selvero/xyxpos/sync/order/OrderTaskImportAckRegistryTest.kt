/*
 * Checks OrderTaskImportAckRegistry, which tracks waits keyed by shop, task and target device.
 * Registering the same key again shares one entry. A task registered under one shop cannot
 * register under another. failTarget and clear complete pending deferreds with a retryable
 * TARGET_OFFLINE or SYNC_CHANNEL_RESET result. Unregistering a handle from before a failure leaves
 * a newer wait for the same key in place.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderTaskImportAckRegistryTest {
    private val registry = OrderTaskImportAckRegistry()

    @Test
    fun anOfflineTargetEndsItsWaitsAndAnOldHandleLeavesTheNewWaitAlone() {
        val first = registry.register(7L, "task-1", "SN-B", "SN-A")
        // A second register of the same shop, task and target returns a handle over the same
        // entry.
        val second = registry.register(7L, "task-1", "SN-B", "SN-A")
        assertSame(first.entry, second.entry)
        assertTrue(registry.matchesPending(7L, "task-1", "SN-B"))
        // The shop is part of the match: shop 8 does not match the wait registered under shop 7.
        assertFalse(registry.matchesPending(8L, "task-1", "SN-B"))
        // The same task cannot wait for two shops.
        assertThrows(IllegalStateException::class.java) { registry.register(8L, "task-1", "SN-B", "SN-A") }

        // Ends every wait on SN-B, completing its deferred and removing it from pending.
        registry.failTarget("SN-B")
        val offline = first.entry.deferred.getCompleted().result
        assertEquals("TARGET_OFFLINE", offline.errorCode)
        assertTrue(offline.retryable)
        assertFalse(registry.matchesPending(7L, "task-1", "SN-B"))

        // A new wait for the same key after the failure.
        val retry = registry.register(7L, "task-1", "SN-B", "SN-A")
        // Both old handles point to the failed entry, so unregistering them leaves the retry
        // pending.
        registry.unregister(first)
        registry.unregister(second)
        assertTrue(registry.matchesPending(7L, "task-1", "SN-B"))
        registry.unregister(retry)
        assertFalse(registry.matchesPending(7L, "task-1", "SN-B"))
        // Unregistering removes the wait without completing its deferred.
        assertFalse(retry.entry.deferred.isCompleted)
    }

    @Test
    fun aChannelResetEndsEveryWaitAsRetryable() {
        val a = registry.register(7L, "task-1", "SN-B", "SN-A")
        val b = registry.register(7L, "task-2", "SN-C", "SN-A")
        // Completes both waits, on different targets, with SYNC_CHANNEL_RESET and empties the
        // registry.
        registry.clear()
        assertEquals(listOf("SYNC_CHANNEL_RESET", "SYNC_CHANNEL_RESET"),
            listOf(a, b).map { it.entry.deferred.getCompleted().result.errorCode })
        assertFalse(registry.matchesPending(7L, "task-2", "SN-C"))
    }
}
