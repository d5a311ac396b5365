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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreDatabaseManagerTest {

    /**
     * CoreDatabaseManager is a process-wide singleton while each Robolectric test gets a fresh data
     * directory: forget the database opened by an earlier test so init opens core_room.db anew.
     */
    @Before
    @After
    fun forgetOpenedDatabase() {
        val cached = CoreDatabaseManager::class.java.getDeclaredField("cachedDatabase").apply { isAccessible = true }
        (cached.get(null) as CoreRoomDatabase?)?.close()
        cached.set(null, null)
        CoreDatabaseManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Runs [block] on a worker thread, as the app opens and uses the database off the main thread. */
    private fun <T> onBackgroundThread(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }
        thread.start()
        thread.join()
        return result!!.getOrThrow()
    }

    @Test
    fun initOpensCoreRoomDbAndItsDaosReadWhatTheyWrite() {
        val application = RuntimeEnvironment.getApplication()
        onBackgroundThread { CoreDatabaseManager.init(application) }
        assertTrue(application.getDatabasePath("core_room.db").exists())

        val database = CoreDatabaseManager.getDatabase()
        val units = onBackgroundThread {
            database.goodsUnitDao().insertAll(listOf(GoodsUnitEntity(1L, 7L, "Bowl"), GoodsUnitEntity(2L, 8L, "Cup")))
            database.goodsUnitDao().getAll(7L)
        }
        assertEquals(listOf(GoodsUnitEntity(1L, 7L, "Bowl")), units)

        val value = onBackgroundThread {
            database.coreKeyValueDao().put(CoreKeyValueEntity("device_mode", "AD_DISPLAY", 1L))
            database.coreKeyValueDao().value("device_mode")
        }
        assertEquals("AD_DISPLAY", value)
    }
}
