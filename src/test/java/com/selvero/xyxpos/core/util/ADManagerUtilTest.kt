/*
 * Parses a remote ad snapshot and serves it back from the in-memory cache. The test binds shop 7
 * and builds an in-memory Room database. It passes parseRemoteSnapshot a JSON root holding plans
 * with nested materials and a top-level material list. It checks the cleaned plans and materials,
 * inserts them, and asks refreshCache for targets. tearDown unbinds the shop id provider.
 */
package com.selvero.xyxpos.core.util

import android.app.Application
import androidx.room.Room
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ADManagerUtilTest {

    @After
    fun unbind() {
        ShopInfoManager.boundShopIdProvider = null
    }

    @Test
    fun remoteSnapshotIsCleanedAndTheCacheServesItByTarget() {
        // Shop 7 is the id the parsed plans and cleaned ids below carry.
        ShopInfoManager.boundShopIdProvider = { 7L }
        // Main-thread queries are allowed because the test calls the DAOs directly on its own
        // thread.
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CoreRoomDatabase::class.java)
            .allowMainThreadQueries().build()
        val root = JSON.parseObject(
            """{"data":{"adPlans":[{"id":2,"targetSrc":"SN1","adMaterialList":[{"id":11,"planId":2,"sortOrder":2}]},{"id":1}],
               "adMaterials":[{"id":10,"planId":1,"sortOrder":1},{"id":12,"planId":99}]}}""",
        )

        val snapshot = ADManagerUtil.parseRemoteSnapshot(root, database)
        // Plans come out in order 1, 2 even though the input lists 2 first.
        assertEquals(listOf(1L, 2L), snapshot.plans.map { it.id })
        // Material 11, nested in plan 2, and material 10 from the top-level list are kept.
        // Material 12 names plan 99, which is not in the snapshot, and is left out.
        assertEquals(listOf(10L, 11L), snapshot.materials.map { it.id })
        // Every plan gets deptId 7, the bound shop id.
        assertEquals(listOf(7L), snapshot.plans.map { it.deptId }.distinct())
        // The material left out is reported as "shopId=7 id=12".
        assertEquals(listOf("shopId=7 id=12"), snapshot.cleanMaterialIds)

        database.adPlanDao().insertAll(snapshot.plans)
        database.adMaterialDao().insertAll(snapshot.materials)
        val targets = ADManagerUtil.refreshCache(database, 7L)
        // Plan 1 has no targetSrc and is grouped under "", plan 2 under "SN1"; the "" target comes
        // first.
        assertEquals(listOf("", "SN1"), targets.map { it.targetSrc })
        // Target "" holds the single plan 1 with its material 10.
        assertEquals(listOf(10L), targets[0].plans.single().adMaterials.map { it.id })
        // refreshCache's result is also what peekCacheList returns.
        assertEquals(targets, ADManagerUtil.peekCacheList())
        assertTrue(ADManagerUtil.isMemorySnapshotConsistent(7L, ArrayList(snapshot.plans), ArrayList(snapshot.materials)))
        // take(1) drops plan 2, and the cache no longer counts as consistent with the lists.
        assertFalse(ADManagerUtil.isMemorySnapshotConsistent(7L, ArrayList(snapshot.plans.take(1)), ArrayList(snapshot.materials)))
        database.close()
    }
}
