/*
 * Tests WindowCompat.runIndependentRecoverySteps, which takes a list of named suspend steps and an
 * error callback. The first test shows that a step throwing an ordinary exception reaches the
 * callback with its name while the later steps still run and the result is false, and that a
 * single passing step gives true. The second test shows that a CancellationException propagates
 * out of the call, so the step after it never runs.
 */
package com.selvero.xyxpos.core.coroutine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IndependentRecoveryStepsTest {
    @Test
    fun aFailingStepIsReportedAndTheOthersStillRun() = runBlocking {
        val ran = mutableListOf<String>()
        val failed = mutableListOf<String>()
        // Three steps with the middle one failing through error(), which throws
        // IllegalStateException with the message disk.
        val completed = WindowCompat.runIndependentRecoverySteps(
            listOf(
                "stopPush" to suspend { ran += "stopPush" },
                "cleanup" to suspend { error("disk") },
                "route" to suspend { ran += "route" },
            ),
        ) { name, error -> failed += "$name:${error.message}" }

        assertFalse(completed)
        assertEquals(listOf("stopPush", "route"), ran)
        assertEquals(listOf("cleanup:disk"), failed)
        // Uses the callback form that takes only the exception; with no failing step the call
        // returns true.
        assertTrue(WindowCompat.runIndependentRecoverySteps(listOf("only" to suspend { })) { _: Exception -> })
    }

    @Test
    fun aCancellationEndsTheRun() {
        val ran = mutableListOf<String>()
        // runBlocking rethrows the cancellation, so assertThrows catches it outside the coroutine.
        assertThrows(CancellationException::class.java) {
            runBlocking {
                WindowCompat.runIndependentRecoverySteps(
                    listOf(
                        "first" to suspend { throw CancellationException("left") },
                        "second" to suspend { ran += "second" },
                    ),
                ) { _, _ -> }
            }
        }
        // Empty means the step after the cancelled one never started.
        assertTrue(ran.isEmpty())
    }
}
