/*
 * Runs OrderUtil.executeDeskEditing against an in-memory database that holds one EMPTY desk 5 in
 * shop 7. Before each test the shop is bound and the local SN is set to SN1; both are cleared
 * afterwards. One test opens the desk twice with the same command and expects a single active
 * record. The other seeds a waiting queue ticket and expects it to be seated at the new record.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.executeDeskEditing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The master opens a desk for a LAN desk-opening command (seating a queue ticket when named). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeskOpeningMutationTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @Before
    fun bindShop() {
        ShopInfoManager.boundShopIdProvider = { 7L }
        OrderSyncBridge.localSnProvider = { "SN1" }
        // Desk 5 starts EMPTY, and the command below names that desk.
        database.deskInfoDao().insert(DeskInfoEntity(5L, "A1", 1, true, "EMPTY", null, null, 7L, null))
    }

    @After
    fun close() {
        ShopInfoManager.boundShopIdProvider = null
        // Both providers are global, so they are cleared before the next test binds them again.
        OrderSyncBridge.localSnProvider = null
        database.close()
    }

    /**
     * Command cmd-1 comes from SN2 and carries record id 900 for desk 5. The last argument names a
     * queue ticket and is null by default.
     */
    private fun command(ticketId: String? = null) =
        DeskOpeningCommand("cmd-1", 7L, "SN2", 900L, 5L, 3, null, "", "", "", 11L, "Ann", ticketId)

    @Test
    fun theDeskIsOpenedOnceAndAReplayReturnsTheSameRecord() {
        val token = ShopDataScope.captureToken()
        // The trailing lambda does nothing in these tests.
        val record = OrderUtil.executeDeskEditing(command(), token, database) {}
        // The opened record takes the id 900 that the command carries.
        assertEquals(900L, record.id)
        assertEquals("USING", record.deskFlowStatus)
        assertEquals("USING", database.deskInfoDao().getById(5L, 7L)?.useStatus)
        // Replaying the same command returns an equal record instead of opening a second one.
        assertEquals(record, OrderUtil.executeDeskEditing(command(), token, database) {})
        // After the replay there is still one active record on desk 5.
        assertEquals(listOf(900L), database.deskRecordDao().getActiveRecordsByDeskId(5L, 7L).map { it.id })
    }

    @Test
    fun aWaitingQueueTicketIsSeatedAtTheOpenedDesk() {
        // Ticket t1 is inserted as WAITING in shop 7 with raw SQL. Its id is passed as a bound
        // argument.
        database.openHelper.writableDatabase.execSQL(
            "INSERT INTO dining_queue_ticket (id, shopId, queueId, number, guests, issuedAt, selfService, status, position, calls) VALUES (?, 7, 1, 'A001', 3, 0, 0, 'WAITING', 1, 0)",
            arrayOf("t1"),
        )
        OrderUtil.executeDeskEditing(command("t1"), ShopDataScope.captureToken(), database) {}
        val ticket = database.diningQueueDao().ticket(7L, "t1")
        // Naming t1 in the command seats the ticket and points it at desk 5 and record 900.
        assertEquals("SEATED", ticket?.status)
        assertEquals(5L, ticket?.deskId)
        assertEquals(900L, ticket?.deskRecordId)
    }
}
