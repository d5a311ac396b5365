/*
 * Checks CoreAppInstallRecord's JSON round trip and the counting done by
 * CoreAppUpdateBusinessWork. The record test first stores a record without scope or status,
 * confirms the JSON has no scope key, and confirms parse returns an equal record. It then repeats
 * the round trip with scope, status and message set. activeCount is shared state, so the work test
 * counts relative to its starting value.
 */
package com.selvero.xyxpos.core.update

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppInstallRecordTest {

    @Test
    fun anInstallAttemptIsStoredAndReadBackWithoutScopeOrStatus() {
        val record = CoreAppInstallRecord(
            packageName = "com.example.pos", version = "1.2.10", path = "/data/update/pos-1.2.10.apk", length = 1234L,
            sha256 = "ab".repeat(32), scope = null, host = true, attempt = "attempt-1", sessionId = 42,
            state = CoreAppInstallState.SUBMITTED, status = null, message = "",
        )
        val stored = record.json().toString()
        // A null scope writes no "scope" key at all, yet parse still gives back an equal record
        // with scope null.
        assertFalse(JSONObject(stored).has("scope"))
        assertEquals(record, CoreAppInstallRecord.parse(JSONObject(stored)))
        // The same round trip with every optional value filled in.
        val failed = record.copy(scope = "master", state = CoreAppInstallState.FAILED, status = 3, message = "blocked")
        assertEquals(failed, CoreAppInstallRecord.parse(JSONObject(failed.json().toString())))
    }

    @Test
    fun businessWorkIsReleasedOnceEvenWhenClosedTwice() {
        // Baseline, because other work may already be counted.
        val before = CoreAppUpdateBusinessWork.activeCount.value
        val first = CoreAppUpdateBusinessWork.begin("print")
        val second = CoreAppUpdateBusinessWork.begin("print")
        assertEquals(before + 2, CoreAppUpdateBusinessWork.activeCount.value)
        first.close()
        // The second close of the same handle does nothing: the count drops by one, not two.
        first.close()
        assertEquals(before + 1, CoreAppUpdateBusinessWork.activeCount.value)
        // A block that throws leaves activeCount at before + 1.
        runCatching { CoreAppUpdateBusinessWork.track("sync") { error("failed") } }
        assertEquals(before + 1, CoreAppUpdateBusinessWork.activeCount.value)
        second.close()
        assertEquals(before, CoreAppUpdateBusinessWork.activeCount.value)
    }
}
