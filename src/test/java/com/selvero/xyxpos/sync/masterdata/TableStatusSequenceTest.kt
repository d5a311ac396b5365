/*
 * Checks Impl23.next, which hands out table-status snapshot sequence numbers for each
 * TableStatusSnapshotAuthority against a database bound to shop 7. bindShop forgets any opened
 * database and fixes the bound shop id before each test, and forgetShop undoes both afterwards.
 * Database set-up and every call to next run through onBackgroundThread.
 */
package com.selvero.xyxpos.sync.masterdata

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TableStatusSequenceTest {

    @Before
    fun bindShop() {
        forgetOpenedDatabase()
        // The provider fixes the bound shop at 7, which is the shop both valid authorities below
        // must carry.
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun forgetShop() {
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    @Test
    fun theSnapshotSequenceCountsUpWithinATermAndStartsAgainWithTheNext() {
        // The database is initialised on a background thread before getDatabase is called on the
        // test thread.
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        val database = CoreDatabaseManager.getDatabase()
        val token = ShopDataScope.captureToken()
        // term1 and term2 differ in sn, epoch and lease, and both belong to shop 7.
        val term1 = TableStatusSnapshotAuthority(7L, "SN-M", 3L, "lease-1")
        val term2 = TableStatusSnapshotAuthority(7L, "SN-N", 4L, "lease-2")
        onBackgroundThread {
            // Within term1 the sequence goes 1 then 2. Switching to term2 starts it again at 1.
            assertEquals(1L, Impl23.next(database, token, term1))
            assertEquals(2L, Impl23.next(database, token, term1))
            assertEquals(1L, Impl23.next(database, token, term2))
            // Another shop's authority is refused.
            assertThrows(IllegalArgumentException::class.java) {
                // This authority names shop 8, which does not match the bound shop 7, so next
                // throws.
                Impl23.next(database, token, TableStatusSnapshotAuthority(8L, "SN-M", 3L, "lease-1"))
            }
        }
    }
}
