/*
 * Sets up one open shift with a cash reserve of 50 and four paid payments, then runs a handover
 * inside a single Room transaction. The test then checks which payments were claimed and what was
 * written. Creation and commit share that one transaction, so the payment claims, the handover
 * record and the closed shift are committed together. The bound shop id is a global provider and
 * is reset after each test, along with the database.
 */
package com.selvero.xyxpos.core.data.handover

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao_Impl
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import java.math.BigDecimal
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Closing a shift on the master: the handover claims the staff's unclaimed paid payments and closes the shift. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HandoverCloseTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() {
        // The provider is global, so clearing it here keeps it out of later tests.
        ShopInfoManager.boundShopIdProvider = null
        database.close()
    }

    /**
     * Builds a PAID payment under dept 7 for the given collecting staff. orderId is offset from id
     * so that each payment has its own order. handoverId stays null unless the payment is meant to
     * be already claimed.
     */
    private fun payment(id: Long, staffId: Long, payType: String, amount: String, handoverId: Long? = null) = OrderPaymentEntity(
        id = id, orderId = 1000L + id, payNo = null, payStatus = "PAID", totalAmount = BigDecimal(amount), payType = payType,
        channelType = null, qrCode = null, payTime = null, expireTime = null, remark = null, deptId = 7L, createBy = null,
        createTime = null, updateBy = null, updateTime = null, payTypeName = payType, paySource = null, vipMemId = null,
        source = null, feeRate = null, feeAmount = null, routingType = null, targetId = null, handoverId = handoverId,
        collectionStaffId = staffId,
    )

    @Test
    fun theHandoverClaimsTheStaffsUnclaimedPaymentsAndClosesTheShift() {
        ShopInfoManager.boundShopIdProvider = { 7L }
        val token = ShopDataScope.captureToken()
        val shift = PosShiftSessionSnapshot(
            7L, "S1", 5L, "", "", 1_700_000_000_000L, 0L, false, "POS-A", null, null, null, null,
        )
        val dao = database.coreKeyValueDao()
        PosShiftSession.saveShiftRecords(dao, arrayListOf(shift), 7L)
        // Stores 50 as shift S1's cash reserve under this key prefix. It shows up below in
        // originalCash.
        ShiftCashStore.saveAmount(dao, 7L, "S1", "pos.shift.cash_reserve.", BigDecimal("50"))
        // Only 101 and 102 are both staff 5's and unclaimed. Payment 103 belongs to staff 6, and
        // 104 already carries handover 9.
        database.orderPaymentDao().insertAll(
            listOf(
                payment(101L, 5L, "CASH", "10.00"),
                payment(102L, 5L, "QRIS", "20.00"),
                payment(103L, 6L, "CASH", "5.00"),
                payment(104L, 5L, "CASH", "7.00", handoverId = 9L),
            ),
        )

        // commitInCurrentTransaction runs inside the same transaction that create ran in. The
        // created record is returned out of the Callable for the checks.
        val record = database.runInTransaction(Callable {
            val created = HandoverRecoveryRecord.create(
                database, token, shift, 5L, HandoverCommandSource(3L, "POS-A", "SN-A", "session-1"), false, CoroutineScope(Job()),
            )
            HandoverBusinessCommands.commitInCurrentTransaction(database, created, token)
            created
        })

        // The total is 10 + 20 = 30, from the two claimed payments. The 5 of payment 103 and the 7
        // of payment 104 are not counted.
        assertEquals(0, BigDecimal("30").compareTo(record.totalPayment))
        // The committed JSON lists exactly the two payments the handover claimed.
        assertEquals(listOf(101L, 102L), EdgeToEdgeBase.fromJson(record.localCommitJson).paymentIds)
        assertEquals(record.handoverId, database.orderPaymentDao().getById(101L, 7L)?.handoverId)
        assertEquals(record.handoverId, database.orderPaymentDao().getById(102L, 7L)?.handoverId)
        // Staff 6's payment stays unclaimed, and the payment already claimed keeps handover 9
        // instead of being taken over.
        assertNull(database.orderPaymentDao().getById(103L, 7L)?.handoverId)
        assertEquals(9L, database.orderPaymentDao().getById(104L, 7L)?.handoverId)
        // The DAO is cast to its generated implementation to reach getIncludingDeleted_2, which
        // reads the stored record by id and shop.
        val row = requireNotNull((database.handoverRecordDao() as HandoverRecordDao_Impl).getIncludingDeleted_2(record.handoverId, 7L))
        // Only cash counts here, so the value is 10 from payment 101. Payment 102 was paid by QRIS
        // and is excluded.
        assertEquals(0, BigDecimal("10").compareTo(row.cashierPayment))
        // Original cash is the stored reserve plus the cash collected: 50 + 10 = 60.
        assertEquals(0, BigDecimal("60").compareTo(row.originalCash))
        // single() also requires that the save left exactly one shift record. That record is now
        // marked as handed over and holds this handover's id.
        val closed = PosShiftSession.loadShiftRecords(dao, 7L).single()
        assertTrue(closed.handedOver)
        assertEquals(record.handoverId, closed.handoverId)
    }
}
