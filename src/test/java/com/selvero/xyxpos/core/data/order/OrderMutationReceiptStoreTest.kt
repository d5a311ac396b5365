/*
 * Writes committed order-command receipts into the key-value table through
 * HandlerCompat.prepareCommitted, then reads them back with loadByOrderIds for one shop and a set
 * of orders. A second test checks how Impl23.refundableAmounts splits a confirmed change amount
 * across payment snapshots.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Committed order-command receipts are read back per order of their shop; refunds give change back from cash first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderMutationReceiptStoreTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = database.close()

    /**
     * Builds an ADD_DISH commit context from POS-2 for the given order, with a ServingMaster
     * authority for the given shop. The fingerprint and event id are derived from the command id.
     */
    private fun context(shopId: Long, orderId: Long, commandId: String) = OrderMutationCommitContext(
        commandId, "POS-2", "fp-$commandId", OrderMutationType.ADD_DISH, orderId, null, 1, null,
        GoodsInventoryWriteAuthority.ServingMaster(shopId, "POS-1", 1L, "proof"),
        "event-$commandId", 1L, {}, null, null, null,
    )

    @Test
    fun aCommittedReceiptIsReadBackForItsOrderOnly() {
        // affectedOrderIds lists 10 and 11, but only 10 is asked for below.
        val result = OrderMutationCommitResult("c1", 10L, 3, detailId = 7L, affectedOrderIds = listOf(10L, 11L))
        database.coreKeyValueDao().insertOrReplace(HandlerCompat.prepareCommitted(context(1L, 10L, "c1"), result, 1L))
        // A second receipt for the same order 10 under shop 2. It must not show up when shop 1 is
        // read.
        database.coreKeyValueDao().insertOrReplace(
            HandlerCompat.prepareCommitted(context(2L, 10L, "c2"), OrderMutationCommitResult("c2", 10L, 1), 2L),
        )
        // Shop 1 is asked for orders 10 and 12. Order 12 has no receipt, so it is missing from the
        // map rather than mapped to an empty list.
        val receipts = HandlerCompat.loadByOrderIds(database, 1L, setOf(10L, 12L))
        assertEquals(setOf(10L), receipts.keys)
        val receipt = receipts.getValue(10L).single()
        // The receipt keeps the source device, the fingerprint, the type and the full result.
        assertEquals(OrderMutationReceiptRecord("POS-2", "fp-c1", OrderMutationType.ADD_DISH, result), receipt)
        // With only order 12 asked for, the map is empty.
        assertTrue(HandlerCompat.loadByOrderIds(database, 1L, setOf(12L)).isEmpty())
    }

    @Test
    fun confirmedChangeComesOffTheCashPaymentFirst() {
        // The change of 25 comes first off payment 2, the one flagged true, leaving 20 - 20 = 0.
        // The remaining 5 comes off payment 1, leaving 30 - 5 = 25.
        val refundable = Impl23.refundableAmounts(
            listOf(
                PaymentRefundAmountPolicy.PaymentSnapshot(1L, BigDecimal("30"), false),
                PaymentRefundAmountPolicy.PaymentSnapshot(2L, BigDecimal("20"), true),
            ),
            BigDecimal("25"),
        )
        // signum 0 means nothing can be refunded to payment 2.
        assertEquals(0, refundable.getValue(2L).signum())
        assertEquals(0, BigDecimal("25").compareTo(refundable.getValue(1L)))
    }
}
