/*
 * Checks the host's pickup list on an in-memory database bound to shop 7. Three orders are seeded
 * at different ages. Each has an approved detail and dishes at given kitchen steps, and one also
 * has a stored kitchen state entry. The list is read through CollectionsKt__IterablesKt.read. The
 * checks cover which orders appear and in what order, and each order's readiness, completed dish
 * count and manual-ready flag. They also cover the completion key and ready time taken from the
 * kitchen state entry.
 */
package com.selvero.xyxpos.sync.pickup

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.pickup.PickupRules
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The host's pickup queue: an approved order is ready once every dish passed the kitchen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickupOrderReaderTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @Before
    fun bindShop() {
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun close() {
        ShopInfoManager.boundShopIdProvider = null
        database.close()
    }

    /**
     * Formats a time in the JVM's default zone, as create_time is stored. Locale.ROOT keeps the
     * digits unlocalized.
     */
    private fun localTime(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(millis))

    /**
     * Each order gets one order row, one detail row with the same id and status "PASS", and one
     * dish per kitchen step. Dish ids are id * 10 + index, so order 56 gets 560 and 561.
     */
    private fun order(id: Long, createdAt: Long, kitchen: List<String>) {
        val sql = database.openHelper.writableDatabase
        sql.execSQL(
            "INSERT INTO order_info (id, order_sn, take_no, order_type, order_status, dept_id, create_time, is_deleted, currency_point, currency_calculation, reported) " +
                "VALUES (?, ?, ?, 'NO_TABLE_ORDER', 'UNPAID', 7, ?, 0, 2, 'ROUND', 0)",
            arrayOf<Any>(id, "SN$id", "A$id", localTime(createdAt)),
        )
        sql.execSQL("INSERT INTO order_info_detail (id, order_id, approve_status, dept_id) VALUES (?, ?, 'PASS', 7)", arrayOf<Any>(id, id))
        kitchen.forEachIndexed { index, process ->
            sql.execSQL(
                "INSERT INTO order_goods_item (id, order_id, name, quantity, refund_count, kdsprocess, dept_id, create_time) VALUES (?, ?, 'Noodles', '2', '0', ?, 7, ?)",
                arrayOf<Any>(id * 10 + index, id, process, localTime(createdAt)),
            )
        }
    }

    @Test
    fun anOrderIsReadyOnceEveryDishPassedTheKitchen() {
        val now = System.currentTimeMillis()
        // Order 55 is ten minutes old with one dish still at "wait_pass".
        order(55, now - 10 * 60_000L, listOf("completed", "wait_pass"))
        // Order 56 is five minutes old with both dishes completed.
        order(56, now - 5 * 60_000L, listOf("completed", "completed"))
        // Order 57 is five hours old; it is left out of the result.
        order(57, now - 5 * 3_600_000L, listOf("completed"))
        // The key names shop 7, order 56 and root item 560. The row's completedEventId and
        // pickupReadyAt are what done.completionEventKey and done.readyAt must return.
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                "kds_state:7:56:560",
                """{"shopId":7,"orderId":56,"rootItemId":560,"packageItem":false,"version":1,"sourceSn":"KDS-1","eventId":"e-1",""" +
                    """"rows":[{"itemId":560,"quantity":"2","process":"completed","changedAt":"${now - 60_000L}","operatorName":null,"completedEventId":"done-560","pickupReadyAt":"${now - 60_000L}"}]}""",
            ),
        )

        val orders = CollectionsKt__IterablesKt.read(database, ShopDataScope.captureToken(), PickupRules(deptId = 7L), now, null, true)

        // The order created five hours ago is outside the three-hour display range.
        assertEquals(listOf(56L, 55L), orders.map { it.orderId })
        val waiting = orders.single { it.orderId == 55L }
        // One of 55's two dishes is still waiting, so it is not ready and counts one completed
        // dish, and manual ready stays allowed.
        assertFalse(waiting.ready)
        assertEquals(1, waiting.completedDishes)
        assertTrue(waiting.manualReadyAllowed)
        val done = orders.single { it.orderId == 56L }
        // Both of 56's dishes are completed, so it is ready and manual ready is no longer allowed.
        assertTrue(done.ready)
        assertEquals(2, done.completedDishes)
        assertEquals("done-560", done.completionEventKey)
        assertEquals(now - 60_000L, done.readyAt)
        assertFalse(done.manualReadyAllowed)
        // The take number comes from the seeded take_no "A" + id.
        assertEquals("A56", done.takeNo)
        assertEquals("2", done.dishes.first().quantity)
    }
}
