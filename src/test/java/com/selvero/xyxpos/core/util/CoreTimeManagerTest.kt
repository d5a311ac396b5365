/*
 * Checks CoreTimeManager's conversion of date-time text to its stored "yyyy-MM-dd HH:mm:ss" UTC
 * form and the parse of that form back to epoch milliseconds. It also checks how the shop time
 * zone id is validated. The zone is shared state, so the tear-down resets it with null after each
 * test.
 */
package com.selvero.xyxpos.core.util

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreTimeManagerTest {

    @After
    fun resetShopZone() {
        // Null resets the shared shop zone for the next test.
        CoreTimeManager.updateShopTimeZoneId(null)
    }

    @Test
    fun isoTextIsStoredAsUtcSecondsWithoutFraction() {
        // The seven fraction digits and the Z are dropped, leaving whole seconds.
        assertEquals("2024-03-05 10:20:30", CoreTimeManager.utcDateTimeToStorage("2024-03-05T10:20:30.1234567Z"))
        // Outer spaces are trimmed, slashes are accepted and a missing seconds field becomes :00.
        assertEquals("2024-03-05 10:20:00", CoreTimeManager.utcDateTimeToStorage(" 2024/03/05 10:20 "))
    }

    @Test
    fun unparsableTextIsKeptAsGivenAndNullStaysNull() {
        // Text that does not parse comes back untouched, spaces included.
        assertEquals(" not a date ", CoreTimeManager.utcDateTimeToStorage(" not a date "))
        assertNull(CoreTimeManager.utcDateTimeToStorage(null))
        // Blank text parses to null rather than failing.
        assertNull(CoreTimeManager.parseStorageDateTimeMillis("   "))
    }

    @Test
    fun unknownShopZoneFallsBackToUtc() {
        // An unknown id falls back to "UTC"; a valid id is kept after trimming.
        CoreTimeManager.updateShopTimeZoneId("Mars/Olympus")
        assertEquals("UTC", CoreTimeManager.shopTimeZoneIdState.value)
        CoreTimeManager.updateShopTimeZoneId(" Asia/Shanghai ")
        assertEquals("Asia/Shanghai", CoreTimeManager.shopTimeZoneIdState.value)
    }

    @Test
    fun storageTextIsReadAsUtcMillis() {
        // One day after the epoch read as UTC: 24 × 3 600 000 = 86 400 000 ms.
        assertEquals(86_400_000L, CoreTimeManager.parseStorageDateTimeMillis("1970-01-02 00:00:00"))
    }
}
