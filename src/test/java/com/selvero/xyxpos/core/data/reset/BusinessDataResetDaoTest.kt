/*
 * Checks the business-data reset of one shop against the Room database opened under Robolectric.
 * The test inserts rows for shops 7 and 8 with raw SQL, plus key-value entries for shops 7 and 70
 * and a global setting. It runs reset for shop 7 in the same background block, then reads every
 * table back. The database is forgotten before and after the test, so no rows carry over between
 * tests.
 */
package com.selvero.xyxpos.core.data.reset

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import org.junit.After
import org.junit.Assert.assertEquals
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
class BusinessDataResetDaoTest {

    /**
     * Annotated as both Before and After, so each test opens a fresh database and leaves none
     * behind.
     */
    @Before
    @After
    fun resetDatabase() = forgetOpenedDatabase()

    @Test
    fun resetEmptiesTheShopsBusinessRowsFreesItsDesksAndRecordsTheRequest() {
        // init runs off the main thread, and getDatabase then returns the instance it opened.
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        val database = CoreDatabaseManager.getDatabase()
        val sql = database.openHelper.writableDatabase
        val result = onBackgroundThread {
            // Two orders belong to shop 7 and one to shop 8, and only order 3 should survive the
            // reset.
            sql.execSQL("INSERT INTO order_info (id, dept_id, order_status) VALUES (1, 7, 'PAY'), (2, 7, 'SETTLE'), (3, 8, 'PAY')")
            sql.execSQL("INSERT INTO desk_info (id, deptId, useStatus) VALUES (10, 7, 'USING'), (11, 8, 'USING')")
            sql.execSQL("INSERT INTO desk_record (id, deskId, deptId) VALUES (20, 10, 7), (21, 11, 8)")
            sql.execSQL("INSERT INTO handover_record (id, dept_id) VALUES (30, 7), (31, 8)")
            // The keys with 70 share their leading digits with shop 7, so their survival shows
            // that keys are matched on the whole shop segment, not a prefix.
            sql.execSQL(
                "INSERT INTO core_key_value (`key`, value, updated_at) VALUES " +
                    "('pickup_clock:7', 'a', 1), ('order_sync_required:7:1', 'b', 1), " +
                    "('pickup_clock:70', 'c', 1), ('device_mode', 'AD_DISPLAY', 1), " +
                    "('inventory_period_cfg_7_1', 'd', 1), ('inventory_period_cfg_70_1', 'e', 1)"
            )
            // Shop 7, a time of 1_000 and request id "reset-1", which shows up afterwards as the
            // value of business_reset_committed:7.
            database.businessDataResetDao().reset(7L, 1_000L, "reset-1")
        }
        // Compared by data-class equality. Shop 7 had two orders, one desk record and one handover
        // record inserted.
        assertEquals(BusinessDataResetDatabaseResult(2, 1, 1, 0), result)

        // Local helper that reads the first column of every row as text, so ids and the
        // concatenated key=value pairs compare as strings.
        fun ids(query: String): List<String> = database.openHelper.readableDatabase.query(query).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        assertEquals(listOf("3"), ids("SELECT id FROM order_info ORDER BY id"))
        assertEquals(listOf("21"), ids("SELECT id FROM desk_record ORDER BY id"))
        assertEquals(listOf("31"), ids("SELECT id FROM handover_record ORDER BY id"))
        // Shop 7's desk 10 is set to EMPTY rather than deleted, while shop 8's desk 11 stays
        // USING.
        assertEquals(listOf("EMPTY", "USING"), ids("SELECT useStatus FROM desk_info ORDER BY id"))
        // Only shop 7's operational keys go; another shop's key and global settings stay, and the
        // committed request id is recorded.
        assertEquals(
            listOf(
                "business_reset_committed:7=reset-1", "device_mode=AD_DISPLAY", "inventory_period_cfg_70_1=e",
                "pickup_clock:70=c",
            ),
            ids("SELECT `key` || '=' || value FROM core_key_value ORDER BY `key`"),
        )
    }
}
