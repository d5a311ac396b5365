/*
 * Checks RoleDataConvergenceRecovery.recover, which runs named steps for a role and remembers
 * which ones finished. Three calls use the same role and step list. On the first, markers runs and
 * outbox throws, so the failure callback gets "outbox". On the second, outbox is switched to
 * succeed, and only outbox runs again. On the third, the role is complete and nothing runs, so
 * three runs are logged in all.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Role recovery: a failed step runs again for the same role, finished steps and roles do not. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoleDataConvergenceRecoveryTest {

    @Test
    fun failedStepIsRetriedAloneAndACompletedRoleIsNotRunAgain() = runBlocking {
        val recovery = RoleDataConvergenceRecovery()
        val runs = mutableListOf<String>()
        val failures = mutableListOf<String>()
        var outboxFails = true
        val steps = listOf<Pair<String, suspend () -> Unit>>(
            "markers" to { runs += "markers" },
            "outbox" to {
                runs += "outbox"
                // Throws while the flag is set. The failure reaches the callback rather than
                // escaping recover, since the test goes on.
                if (outboxFails) error("outbox unavailable")
            },
        )

        recovery.recover("role-1", steps, {}) { step, _ -> failures += step }
        assertEquals(listOf("outbox"), failures)

        outboxFails = false
        // The second call reruns only outbox; the third finds every step finished.
        recovery.recover("role-1", steps, {}) { step, _ -> failures += step }
        recovery.recover("role-1", steps, {}) { step, _ -> failures += step }

        assertEquals(1, runs.count { it == "markers" })
        assertEquals(2, runs.count { it == "outbox" })
        // markers once plus outbox twice gives 3.
        assertEquals(3, runs.size)
    }
}
