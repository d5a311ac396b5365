/*
 * Checks how BackendPushRetryStore handles queued push batches for one identity. A failure is
 * counted and backed off only when reported by the attempt that holds the claim. A claim left by
 * another process is released. A batch is removed by key. Entries are seeded straight through save
 * and encode, so the test starts from known claims.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.app.Application
import android.content.Context
import com.selvero.xyxpos.core.util.CoreProcessIdentity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendPushRetryStoreTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val identity = BackendPushIdentity(3L, 7L, 1L, "AD-1", SyncDeviceType.AD_DISPLAY, false)

    private fun entry(batchNo: String, attempt: String, process: String) =
        BackendPushRetryEntry(identity, batchNo, "{}", 0, 0L, 1L, "", attempt, process)

    @Test
    fun aFailedPushBatchBacksOffForItsOwnAttemptOnlyAndIsRemovedOnSuccess() {
        // B1 is claimed by this process's id and B2 by a different process id.
        BackendPushRetryStore.save(
            context,
            JSONArray().put(BackendPushRetryStore.encode(entry("B1", "attempt-1", CoreProcessIdentity.id)))
                .put(BackendPushRetryStore.encode(entry("B2", "attempt-9", "ended-process"))),
        )
        val key = backendPushRetryKey(identity, "B1")
        // A failure reported by an attempt that does not hold the claim returns false and leaves
        // the entry as it was.
        assertFalse(BackendPushRetryStore.markFailed(context, key, "attempt-2", "timeout"))
        val before = System.currentTimeMillis()
        assertTrue(BackendPushRetryStore.markFailed(context, key, "attempt-1", "timeout"))
        val failed = BackendPushRetryStore.forIdentity(context, identity).single { it.batchNo == "B1" }
        assertEquals(1, failed.retryCount)
        // Recording a failure resets the attempt id, so the batch can be claimed again.
        assertEquals("", failed.processingAttemptId)
        // The first backoff puts the next retry 5 to 6 seconds after the failure.
        assertTrue(failed.nextRetryAtMillis - before in 5_000L..6_000L)

        // A claim left by another process is released for an immediate retry.
        BackendPushRetryStore.recoverEndedProcessClaims(context, identity)
        val released = BackendPushRetryStore.forIdentity(context, identity).single { it.batchNo == "B2" }
        // B2 gets the same reset attempt id and a next retry time of 0, so it is due at once.
        assertEquals(listOf("", 0L), listOf(released.processingAttemptId, released.nextRetryAtMillis))

        // Removal by B1's key; only B2 remains for this identity.
        BackendPushRetryStore.remove(context, key, null)
        assertEquals(listOf("B2"), BackendPushRetryStore.forIdentity(context, identity).map { it.batchNo })
    }
}
