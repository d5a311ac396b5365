/*
 * Checks that the cleanup after a rebind removes only the data of the shop whose id is passed,
 * using real SharedPreferences files under Robolectric. Each test writes entries for shop 42 and
 * for ids that merely contain 42, runs the cleanup for 42, and checks what remains.
 */
package com.selvero.xyxpos.core.data.shop

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** What a rebind clears of the shop the device no longer serves, and what it keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopRebindCleanupTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds the path of a SharedPreferences XML file in the app's data directory, so a test can
     * check that the file itself was deleted and not just emptied.
     */
    private fun prefsFile(name: String) =
        File(File(context.applicationInfo.dataDir, "shared_prefs"), "$name.xml")

    @Test
    fun onlyTheExpiredShopsSettingFilesAreDeleted() {
        // commit writes synchronously, so the file exists on disk before the cleanup runs.
        context.getSharedPreferences("setting_business_preferences_42", Context.MODE_PRIVATE).edit().putString("a", "1").commit()
        // Shop 420 starts with 42, so its file surviving shows that the name must match exactly.
        context.getSharedPreferences("setting_business_preferences_420", Context.MODE_PRIVATE).edit().putString("a", "1").commit()
        SettingSnapshotStore.cleanupExpiredLocalData(42L, context)
        assertFalse(prefsFile("setting_business_preferences_42").exists())
        assertTrue(prefsFile("setting_business_preferences_420").exists())
    }

    @Test
    fun pickupCountersOfOtherShopsStay() {
        val preferences = context.getSharedPreferences("pickup_source_session", Context.MODE_PRIVATE)
        // Keys for shop 42, shop 420, and shop 7 with 42 in the last segment; only the first
        // should go.
        preferences.edit().putLong("http://h:42:SN:1", 3L).putLong("http://h:420:SN:1", 5L)
            .putLong("http://h:7:SN:42", 6L).commit()
        PickupNumberManager.reset(42L, context)
        // Only the shop segment decides: shop 7's counter of epoch 42 stays.
        assertEquals(setOf("http://h:420:SN:1", "http://h:7:SN:42"), preferences.all.keys)
    }
}
