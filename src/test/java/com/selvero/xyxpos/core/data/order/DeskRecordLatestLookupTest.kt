/*
 * Seeds desk records across two desks and two shops, one of them deleted. Three DAO reads are then
 * checked: the latest record per desk, the latest on a desk excluding one id, and lookup by order
 * ids. Every read is scoped to shop 7 and passes over deleted rows.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The desk-record reads the KDS store's desk requests and the snapshot loader use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeskRecordLatestLookupTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = database.close()

    /**
     * Builds an active DINE_IN record. Only id, desk, order, shop and the deleted flag vary.
     */
    private fun record(id: Long, deskId: Long, orderId: Long, shopId: Long = 7L, deleted: Boolean = false) = DeskRecordEntity(
        id = id, deskId = deskId, dinerNumber = 2, orderId = orderId, openDeskRemarkText = null, closeTime = null,
        status = true, deptId = shopId, orderFlowStatus = "INIT", deskFlowStatus = "USING", orderType = "DINE_IN",
        createBy = null, createTime = null, updateBy = null, updateTime = null, isDeleted = deleted,
    )

    @Test
    fun latestRecordsArePerDeskAndShopAndSkipDeletedOnes() {
        // In shop 7, desk 5 has records 10, 11 and the deleted 12, and desk 6 has 13. Record 14 is
        // on desk 5 but belongs to shop 8.
        database.deskRecordDao().insertRows(
            listOf(
                record(10L, 5L, 100L), record(11L, 5L, 101L), record(12L, 5L, 102L, deleted = true),
                record(13L, 6L, 103L), record(14L, 5L, 104L, shopId = 8L),
            ),
        )
        val dao = database.deskRecordDao()
        // For desk 5, record 11 is chosen over 10 and the deleted 12 is passed over. Desk 6 gives
        // 13, and shop 8's record 14 is never seen. Sorting keeps the check independent of row
        // order.
        assertEquals(listOf(11L, 13L), dao.getLatestPerDesk(7L).map { it.id }.sortedBy { it })
        // With 11 excluded, 10 is the latest left on desk 5.
        assertEquals(10L, dao.getLatestByDeskExcluding(5L, 11L, 7L)?.id)
        // Excluding 13 leaves desk 6 with no record, so the result is null.
        assertEquals(null, dao.getLatestByDeskExcluding(6L, 13L, 7L))
        // The record for order 104 is in shop 8, so only 10 and 13 come back.
        assertEquals(listOf(10L, 13L), dao.getByOrderIds(7L, listOf(100L, 103L, 104L)).map { it.id }.sortedBy { it })
    }
}
