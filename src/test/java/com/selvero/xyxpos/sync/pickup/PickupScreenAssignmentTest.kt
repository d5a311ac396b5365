/*
 * Checks that one customer-display screen serves one queue, using an in-memory Room database.
 * Main-thread queries are allowed on that database, so save and read run directly on the test
 * thread. Each test binds shop 7, captures a scope token and passes it to save and read, which are
 * top-level functions reached without a qualifier. The first test saves CDS-1 for the dining queue
 * and then, in a second transaction, for pickup. The second calls save with no transaction open.
 */
package com.selvero.xyxpos.sync.pickup

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A customer-display screen serves one queue: enabling it for pickup switches off its dining-queue use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickupScreenAssignmentTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @Before
    fun bindShop() {
        // Shop 7 is bound before each test captures its token, and the binding is cleared again
        // after the test.
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun close() {
        ShopInfoManager.boundShopIdProvider = null
        database.close()
    }

    @Test
    fun enablingAScreenForPickupSwitchesOffItsDiningQueueUse() {
        val token = ShopDataScope.captureToken()
        // Each save runs in its own transaction, so the pickup save sees the dining-queue row
        // already committed.
        database.runInTransaction {
            save(database, token, CdsScreenPurpose.DINING_QUEUE, listOf(PickupScreenConfig(sn = "CDS-1", enabled = true, voice = true)))
        }
        database.runInTransaction {
            save(database, token, CdsScreenPurpose.PICKUP, listOf(PickupScreenConfig(sn = "CDS-1", enabled = true)))
        }

        val assignments = read(database, token)
        // `effective` returns null when a screen has no entry for that purpose, hence the non-null
        // assertions.
        assertTrue(assignments.effective(CdsScreenPurpose.PICKUP, "CDS-1")!!.enabled)
        val dining = assignments.effective(CdsScreenPurpose.DINING_QUEUE, "CDS-1")!!
        assertFalse(dining.enabled)
        // Voice was true in the dining save but is expected off here, so enabling the screen for
        // pickup switched off both flags.
        assertFalse(dining.voice)
    }

    @Test
    fun savingOutsideATransactionIsRefused() {
        val token = ShopDataScope.captureToken()
        // runCatching keeps the thrown exception, so the test can check its type and then check
        // that nothing was stored.
        val refused = runCatching {
            save(database, token, CdsScreenPurpose.PICKUP, listOf(PickupScreenConfig(sn = "CDS-2", enabled = true)))
        }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
        // A null effective entry for CDS-2 shows the refused save left no row behind.
        assertEquals(null, read(database, token).effective(CdsScreenPurpose.PICKUP, "CDS-2"))
    }
}
