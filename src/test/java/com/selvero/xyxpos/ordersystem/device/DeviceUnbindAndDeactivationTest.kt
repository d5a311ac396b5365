/*
 * Checks two device routines using only lambdas that record calls. uploadDeviceUnbindBatches sends
 * serial numbers to the backend in groups of at most 100. runAuthoritativeDeactivationCleanup runs
 * named cleanup steps between clearing credentials and clearing stored data. The order and count
 * of the recorded calls is the whole result each test checks.
 */
package com.selvero.xyxpos.ordersystem.device

import android.app.Application
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceUnbindAndDeactivationTest {
    private fun row(sn: String, local: Boolean = false) =
        JSONObject().fluentPut("sn", sn).fluentPut("isLocal", local).fluentPut("reported", false)

    @Test
    fun unbindRowsGoInHundredsAndTheLocalRowWaitsAfterAFailedBatch() = runBlocking {
        // There are 251 rows, yet the sent sizes below add up to 250, so the local row never
        // reaches reportBackendBatch.
        val rows = (1..250).map { row("sn$it") } + row("local", local = true)
        val sent = mutableListOf<Int>()
        val recovered = mutableListOf<Int>()
        // sent.size counts calls, so the second batch throws while the third still goes out;
        // claimBatches returns its input unchanged, so no batch is held back.
        uploadDeviceUnbindBatches(
            rows = rows,
            refreshRoute = { DeviceBackendRoute(true, "") },
            reportBackendBatch = { _, sns ->
                sent += sns.size
                if (sent.size == 2) throw IllegalStateException("backend down")
            },
            confirmLocalRows = {},
            scheduleRecovery = { batch, _ -> recovered += batch.size },
            claimBatches = { it },
        )
        // The local row is not sent once a batch failed; the failed batch goes to recovery.
        assertEquals(listOf(100, 100, 50), sent)
        // Only the batch that threw, 100 rows, reaches scheduleRecovery.
        assertEquals(listOf(100), recovered)
    }

    @Test
    fun aFailedCleanupStepKeepsBusinessDataAndBindingButStillClearsTheLanguage() = runBlocking {
        val ran = mutableListOf<String>()
        val failures = mutableListOf<String>()
        val completed = runAuthoritativeDeactivationCleanup(
            clearActivation = { ran += "activation" },
            clearAccessToken = { ran += "accessToken" },
            cleanupSteps = listOf("sync" to suspend { throw IllegalStateException("busy") }),
            clearBusinessData = { ran += "businessData" },
            clearBinding = { ran += "binding" },
            clearLanguage = { ran += "language" },
            onStepFailure = { name, _ -> failures += name },
        )
        assertFalse(completed)
        // Activation and token are cleared before the failing step and language after it; business
        // data and binding are skipped.
        assertEquals(listOf("activation", "accessToken", "language"), ran)
        assertEquals(listOf("sync"), failures)
    }
}
