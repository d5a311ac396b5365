/*
 * Checks that CoreDatabaseManager.init creates core_room.db on disk and that the database it then
 * hands out has DAOs that return what they insert. Every Room call runs inside onBackgroundThread.
 */
package com.selvero.xyxpos.core.data.db

import android.app.Application
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreDatabaseManagerTest {

    /**
     * This runs both before and after each test, so a database opened by one test is never reused
     * by the next.
     */
    @Before
    @After
    fun resetDatabase() = forgetOpenedDatabase()

    @Test
    fun initOpensCoreRoomDbAndItsDaosReadWhatTheyWrite() {
        val application = RuntimeEnvironment.getApplication()
        onBackgroundThread { CoreDatabaseManager.init(application) }
        // The file is checked right after init returns, so init must create the database file
        // before it returns.
        assertTrue(application.getDatabasePath("core_room.db").exists())

        val database = CoreDatabaseManager.getDatabase()
        val units = onBackgroundThread {
            database.goodsUnitDao().insertAll(listOf(GoodsUnitEntity(1L, 7L, "Bowl"), GoodsUnitEntity(2L, 8L, "Cup")))
            database.goodsUnitDao().getAll(7L)
        }
        // getAll filters on the entity's second field, so only the row stored under 7 comes back
        // and the Cup row under 8 is left out.
        assertEquals(listOf(GoodsUnitEntity(1L, 7L, "Bowl")), units)

        val value = onBackgroundThread {
            // The key-value DAO reads back the value put under the same key. The third field is
            // not checked here.
            database.coreKeyValueDao().put(CoreKeyValueEntity("device_mode", "AD_DISPLAY", 1L))
            database.coreKeyValueDao().value("device_mode")
        }
        assertEquals("AD_DISPLAY", value)
    }
}
