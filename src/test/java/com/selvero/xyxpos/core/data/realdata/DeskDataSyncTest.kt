/*
 * Runs only the DESK_DATA real-data task against a stub backend whose getDeskVO reply has area 2,
 * model 3 and a desk list chosen per test. Before each test, the database holds old area 1 with
 * desk 9, which is empty, and desk 10, which is in use. stored reads desks and area ids back
 * sorted, so the comparisons do not depend on row order. One test checks a clean replacement; the
 * other checks that a duplicate desk fails before anything is deleted.
 */
package com.selvero.xyxpos.core.data.realdata

import android.app.Application
import backend.ShopBackendStub
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.testing.onBackgroundThread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Job 6, DESK_DATA: the master-data download writes the shop's desk areas, models and desks from
 * the backend, keeps a desk's stored occupancy, and drops what the backend no longer lists.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeskDataSyncTest {
    /**
     * A new stub per test instance, closed by unbindShopFromBackend.
     */
    private val backend = ShopBackendStub()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        bindShopToBackend(app, backend)
        // An old area with a desk the backend no longer lists, and desk 10 in use.
        onBackgroundThread {
            val database = CoreDatabaseManager.getDatabase()
            (database.deskAreaDao() as DeskAreaDao_Impl).__insertionAdapterOfDeskAreaEntity.insert(DeskAreaEntity(1L, "Old", null, 7L))
            database.deskInfoDao().insert(DeskInfoEntity(9L, "Z9", 1, true, "EMPTY", 1L, null, 7L, null))
            database.deskInfoDao().insert(DeskInfoEntity(10L, "A1", 1, true, "USING", 1L, null, 7L, null))
        }
    }

    @After
    fun tearDown() {
        unbindShopFromBackend(backend)
    }

    /**
     * .single() relies on exactly one result for the single task requested. The printer and both
     * callbacks do nothing.
     */
    private fun download(desks: String): RealDataSyncTaskResult {
        backend.put(
            "/business/rest/app/data/getDeskVO",
            JSON.parseObject(
                """{"deskAreas":[{"id":2,"name":"Hall"}],"deskModels":[{"id":3,"name":"Four","standard":4}],
                   "deskInfos":$desks}""",
            ),
        )
        return onBackgroundThread {
            runBlocking {
                executeRealDataSyncTasks(
                    listOf(RealDataSyncTask.DESK_DATA), Logger.Builder(printer = {}), ShopDataScope.captureToken(), {}, {},
                ).single()
            }
        }
    }

    private fun stored() = onBackgroundThread {
        val database = CoreDatabaseManager.getDatabase()
        // Desks are sorted by id and areas reduced to sorted ids, both for shop 7.
        database.deskInfoDao().getAll(7L).sortedBy { it.id } to database.deskAreaDao().getAll(7L).map { it.id }.sorted()
    }

    @Test
    fun theDeskSnapshotReplacesTheShopsDesks() {
        val result = download("""[{"id":10,"name":"A1","sort":1,"status":true,"areaId":2,"modelId":3},{"id":11,"name":"A2","areaId":2}]""")

        assertTrue(result.message, result.success)
        // Area 2, model 3, desks 10 and 11 written; desk 9 and then its area 1 deleted.
        assertEquals(6, result.rowCount)
        val (desks, areas) = stored()
        // Desk 10 keeps its stored USING. New desk 11 starts EMPTY.
        assertEquals(listOf(10L to "USING", 11L to "EMPTY"), desks.map { it.id to it.useStatus })
        // Desk 11 sends no modelId, so it has none.
        assertEquals(listOf(2L to 3L, 2L to null), desks.map { it.areaId to it.modelId })
        // Area 1 is gone along with desk 9, the last desk in it.
        assertEquals(listOf(2L), areas)
    }

    @Test
    fun aDeskListedTwiceFailsAndNoDeskOrAreaIsDeleted() {
        // Desk 11 appears twice in one snapshot.
        val result = download("""[{"id":11,"name":"A2","areaId":2},{"id":11,"name":"A3","areaId":2}]""")

        assertFalse(result.success)
        val (desks, areas) = stored()
        // Desk 9 survives, so the failed download deleted nothing.
        assertEquals(listOf(9L, 10L), desks.map { it.id })
        // Area 2 is stored although the task failed, while old area 1 was not removed.
        assertEquals(listOf(1L, 2L), areas)
    }
}
