/*
 * Checks how CoreScannerInputManager.dispatchScanResult routes a finished scan. Text carrying the
 * self-pay prefix is parsed into a Valid or Invalid result for the order listeners. Any other text
 * goes unchanged to the plain scan listeners. Both listener registries outlive a single test, so
 * tearDown removes what the tests added.
 */
package com.selvero.xyxpos.core.input

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 28 (scanner input): a finished scan is split into self-pay order codes and plain scans. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreScannerInputManagerTest {
    /**
     * Each listener appends what it hears, so both order and count can be asserted.
     */
    private val orderResults = mutableListOf<SelfPayOrderQrParseResult>()
    private val scans = mutableListOf<String>()
    private val orderListener = CoreOrderQrScanListener { orderResults += it }
    private val scanListener = CoreScannerInputListener { scans += it }

    @After
    fun tearDown() {
        CoreScannerInputManager.removeOrderQrListener(orderListener)
        // listeners is shared, and clearing it keeps one test's listener from hearing the next
        // test's scans.
        CoreScannerInputManager.listeners.clear()
    }

    @Test
    fun selfPayCodeGoesToOrderListenersAndOtherScansToScanListeners() {
        CoreScannerInputManager.addOrderQrListener(orderListener)
        CoreScannerInputManager.listeners.add(scanListener)

        // The leading space and trailing newline do not stop the code from being read as
        // Valid(42).
        CoreScannerInputManager.dispatchScanResult(" Self-PayByPos-42\n")
        CoreScannerInputManager.dispatchScanResult(" 6901234567890 ")

        assertEquals(listOf<SelfPayOrderQrParseResult>(SelfPayOrderQrParseResult.Valid(42L)), orderResults)
        // The plain scan reaches the scan listener with its spaces intact.
        assertEquals(listOf(" 6901234567890 "), scans)
    }

    @Test
    fun malformedSelfPayCodesAreInvalidAndNeverReachScanListeners() {
        CoreScannerInputManager.addOrderQrListener(orderListener)
        CoreScannerInputManager.listeners.add(scanListener)

        // No id, a zero id, a non-digit tail, an id beyond Long.
        listOf("Self-PayByPos-", "Self-PayByPos-0", "Self-PayByPos-12a", "Self-PayByPos-99999999999999999999")
            .forEach(CoreScannerInputManager::dispatchScanResult)

        // Each malformed code still yields one Invalid, four in all, and none falls through to the
        // scan listeners.
        assertEquals(List(4) { SelfPayOrderQrParseResult.Invalid }, orderResults)
        assertEquals(emptyList<String>(), scans)
    }
}
