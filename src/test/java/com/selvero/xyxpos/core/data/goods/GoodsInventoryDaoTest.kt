/*
 * Exercises the inventory DAOs against an in-memory Room database. The tests cover which rows
 * count as dirty, how update rewrites a row, which locks deleteExpired removes, and whether a
 * changed-item sync payload survives a fastjson round trip. One test also goes through
 * GoodsInventoryManager's cache. That cache reads the global bound shop id provider, so the test
 * resets both in a finally block.
 */
package com.selvero.xyxpos.core.data.goods

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Inventory rows in the database: dirty rows, row updates, expired locks, and the snapshot wire body. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoodsInventoryDaoTest {
    /**
     * allowMainThreadQueries lets these tests call the DAOs straight from the test thread. Each
     * test instance gets a fresh in-memory database, which is closed after the test.
     */
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = database.close()

    /**
     * Builds a GOODS row under 7 with spec id 0. Only targetId and remainToday vary between calls,
     * so rows differ only where a test copies a field.
     */
    private fun row(targetId: Long, remain: String) = GoodsInventoryEntity(
        7L, "GOODS", targetId, 0L, false, "g$targetId", null, BigDecimal("10"), 1,
        BigDecimal("3"), BigDecimal(remain), "total", null, true, 20,
    )

    @Test
    fun onlyRowsWithADirtyMarkerAreDirtyAndUpdateRewritesTheRow() {
        database.goodsInventoryDao().insertAll(listOf(row(1L, "7"), row(2L, "7")))
        // The dirty marker lives in the key-value table. Its key is built from 7, the target type,
        // targetId 2 and spec id 0, so only row 2 is marked.
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("goods.inventory.dirty.v1:7:GOODS:2:0", "1", 1L))

        // With null type and id filters, getDirty returns every marked row under 7, which here is
        // only row 2.
        assertEquals(listOf(2L), database.goodsInventoryDao().getDirty(7L, null, null).map { it.targetId })
        // Filtering to type GOODS and id 1 selects the unmarked row, so the result is empty even
        // though that row exists.
        assertTrue(database.goodsInventoryDao().getDirty(7L, "GOODS", 1L).isEmpty())

        // update returns the count of rows it changed. A result of 1 means row 2 was matched and
        // now holds remain 5 and version 2.
        assertEquals(1, database.goodsInventoryDao().update(row(2L, "5").copy(version = 2)))
        val stored = database.goodsInventoryDao().getBySpecId(2L, 0L, 7L, "GOODS")
        // compareTo is used because BigDecimal equals also compares scale.
        assertEquals(0, BigDecimal("5").compareTo(stored.remainToday))
        assertEquals(2, stored.version)
    }

    @Test
    fun aSpecificationsStockReachesTheInventoryCache() {
        // Specification stock is stored under its type's value "SPEC" (job 21, inventory sync).
        ShopInfoManager.boundShopIdProvider = { 7L }
        try {
            // The row is stored with type SPEC, isSpec true and specId 4. It is then read back
            // through the SPECIFICATION type with id 4.
            database.goodsInventoryDao().insertAll(listOf(row(4L, "7").copy(targetType = "SPEC", isSpec = true, specId = 4L)))
            // The token is captured after the provider above returns 7.
            GoodsInventoryManager.refreshCache(database, ShopDataScope.captureToken())
            assertEquals(0, BigDecimal("7").compareTo(GoodsInventoryManager.loadAvailableCount(GoodsInventoryTargetType.SPECIFICATION, 4L)))
        } finally {
            // The cache and the provider are both global, so they are reset even when an assertion
            // fails.
            GoodsInventoryManager.clear()
            ShopInfoManager.boundShopIdProvider = null
        }
    }

    @Test
    fun expiredLocksGoAndUnrefreshedOrRecentOnesStay() {
        // Raw SQL inserts three locks under 7 for the same target. Their last column holds an
        // earlier time, a later time and NULL respectively.
        database.openHelper.writableDatabase.execSQL(
            "INSERT INTO goods_inventory_lock VALUES (7,'a','GOODS',1,'1',NULL,'2024-01-01 00:00:00')," +
                "(7,'b','GOODS',1,'1',NULL,'2030-01-01 00:00:00'),(7,'c','GOODS',1,'1',NULL,NULL)"
        )
        // Only the lock whose last column is earlier than the cutoff string is deleted. The later
        // one and the NULL one stay, so the count is 1.
        assertEquals(1, database.goodsInventoryLockDao().deleteExpired(7L, "2025-01-01 00:00:00"))
    }

    @Test
    fun aChangedSnapshotBodyDecodesToTheItemsItWasBuiltFrom() {
        // A spec row is turned into the item type the changed-sync payload carries.
        val item = row(3L, "7").copy(isSpec = true, specId = 3L).toChangedItem()
        val body = JSON.toJSONString(GoodsInventoryChangedSyncPayload(7L, "test", 4, arrayListOf(item)))

        // decode reads the body that fastjson produced and keeps schema version 4 and an item
        // equal to the original.
        val decoded = GoodsInventoryChangedSyncPayload.decode(body)
        assertEquals(4, decoded.schemaVersion)
        assertEquals(listOf(item), decoded.items)
    }
}
