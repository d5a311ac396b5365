/*
 * Runs a single device as the serving LAN master over in-process loopback peers and wires the
 * OrderSyncBridge static providers. It also opens a fresh CoreDatabaseManager database and seeds
 * paid table order 500 for shop 7. Settlement tests call completeOrderSettlementCoroutine
 * directly. Payment tests take a lease from the master, restore a local session and submit a
 * registered PAYMENT_COMMIT. All database work runs through onBackgroundThread. Setup must follow
 * this order: shop binding, providers, database, master initialization, publication, then seeding.
 * stop releases the manager first, then clears every provider set in setup.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionPhase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.beginDurablyAuthorizedCommit
import com.selvero.xyxpos.core.data.payment.restoreReleased
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.completeOrderSettlementCoroutine
import com.selvero.xyxpos.core.util.submitRegisteredPaymentCommit
import com.selvero.xyxpos.sync.order.OrderPaymentResultDurabilityPolicy
import com.selvero.xyxpos.sync.order.OrderSyncTaskListener
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiverLambda0
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import com.selvero.xyxpos.testing.seedPaidTableOrder
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A paid table order is settled (and a registered payment committed) through the order-mutation
 * coordinator the application registers,
 * on the serving master, and read back from Room.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderSettlementCommandTest {
    /**
     * Supplies the master's UDP and TCP endpoints and builds the request that names it master.
     */
    private val lan = LoopbackPeers()
    private lateinit var database: CoreRoomDatabase

    @Before
    fun startTheServingMaster() {
        // Dropping the database left by an earlier test makes CoreDatabaseManager.init open a new
        // one.
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        // "MASTER-1" matches the master id in SyncMasterState and in the device config, so this
        // device is the serving master.
        OrderSyncBridge.localSnProvider = { "MASTER-1" }
        // As PosApplicationLambda0 wires the order ports.
        OrderSyncBridge.orderMutationAuthorityProvider = OrderSyncTaskService::resolveOrderMutationAuthority
        // The cast to () -> Boolean cannot be checked at runtime, hence the suppression.
        @Suppress("UNCHECKED_CAST")
        OrderSyncBridge.isHostProvider = SyncDataTaskReceiverLambda0(2) as () -> Boolean
        OrderSyncBridge.orderMutationCommandCoordinator = OrderPaymentResultDurabilityPolicy.ORDER_MUTATION_COMMAND_COORDINATOR
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        database = CoreDatabaseManager.getDatabase()
        // The master is initialized with a request that names MASTER-1 master of shop 7, with no
        // further peers.
        val master = lan.manager(lan.udpMaster, lan.tcpMaster)
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            OrderSyncTaskListener(master),
            emptyList(),
        )
        // Publishing makes OrderSyncTaskService serve leases and commands from this manager. The
        // token is captured after shop 7 is bound.
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            master,
            SyncLocalDeviceConfig("MASTER-1", "MASTER-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpMaster, lan.tcpMaster),
            ShopDataScope.captureToken(),
        )
        // Seeding happens after publication, so the order exists on the master that serves it.
        onBackgroundThread { seedPaidTableOrder(database) }
    }

    @After
    fun stop() {
        // The manager is released while the providers it may consult are still set.
        OrderSyncTaskService.releaseManagerLocked()
        OrderSyncBridge.orderMutationAuthorityProvider = null
        OrderSyncBridge.isHostProvider = null
        OrderSyncBridge.orderMutationCommandCoordinator = null
        OrderSyncBridge.localSnProvider = null
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    /**
     * OrderUtil.completeOrderSettlement's own step, on a repository over this test's database (OrderUtil's
     * repository keeps the database the first test of the JVM opened).
     */
    private fun settle(source: PaymentRequestSource = PaymentRequestSource.SELF) = onBackgroundThread {
        // The token is captured on the worker thread that runs the settlement. Order 500 is the
        // seeded order, and the token is passed twice.
        val token = ShopDataScope.captureToken()
        runBlocking { completeOrderSettlementCoroutine(token, 500L, LocalTableOrderRepository({ database }), source, database, coroutineContext, {}, token) }
    }

    /**
     * Reads order 500 in shop 7 and fails at once if it is missing.
     */
    private fun order() = onBackgroundThread { requireNotNull(database.orderInfoDao().getByIdForShop(500L, 7L)) }

    @Test
    fun aPaidOrderIsSettledAndItsDeskAwaitsCleaning() {
        assertTrue(settle())
        val order = order()
        assertEquals("SETTLE", order.orderStatus)
        // The seeded order is at revision 3, and settlement raises it to 4.
        assertEquals(4, order.revision)
        assertEquals(0, BigDecimal("20").compareTo(order.payAmount))
        assertEquals(0, BigDecimal("20").compareTo(order.actualAmount))
        // The settling user, 11, comes from the seeded payment data.
        assertEquals(11L, order.settleUserId)
        onBackgroundThread {
            assertEquals("TO_BE_CLEANED", database.deskRecordDao().getById(900L, 7L)?.deskFlowStatus)
            assertEquals("TO_BE_CLEANED", database.deskInfoDao().getById(5L, 7L)?.useStatus)
        }
        // A second settlement of the settled order is answered, not failed.
        assertTrue(settle())
        // The repeat settlement leaves the revision at 4, so no second write took place.
        assertEquals(4, order().revision)
    }

    @Test
    fun aShortPaymentIsRejectedAndTheOrderStaysOpen() {
        onBackgroundThread {
            // Raw SQL lowers payment 701 from the 20 due to 15.00, so the order is short by 5.
            database.openHelper.writableDatabase.execSQL("UPDATE order_payment SET total_amount = '15.00' WHERE id = 701")
        }
        // The IllegalStateException from the worker thread reaches the test through
        // onBackgroundThread.
        val failure = assertThrows(IllegalStateException::class.java) { settle() }
        assertTrue(failure.message.orEmpty().contains("ORDER_SETTLEMENT_PAYMENT_DUE"))
        assertEquals("PAY", order().orderStatus)
    }

    /**
     * The unpaid order (20.00 due) gets a payment lease for [leaseSession] from the serving master; the
     * till's session S1 registers an offline-confirmed 20.00 voucher payment and submits it as PAYMENT_COMMIT.
     */
    private fun commitRegisteredPayment(leaseSession: String) = onBackgroundThread {
        val token = ShopDataScope.captureToken()
        // The request carries snapshot revision 3 with 20 due, asks for 20 within the remaining
        // amount, and uses 2 decimal places. That is 2000 minor units both requested and
        // remaining.
        val request = OrderPaymentSessionRequest(
            OrderPaymentMutationSnapshot(3, "20"), "20", OrderPaymentRequestAmountMode.WITHIN_REMAINING, 2,
            ShopCurrencyCalculation.ROUND, 2000L, 2000L,
        )
        // Payment 801 of 20.00 on channel 31, already PAID, sourced from POS. Its JSON names Ann
        // as staff, which becomes the collection staff name.
        val payment = PendingOrderPayment(
            "Ann", 5L, 500L, 801L, "P801", 901L, "TXN801", 31L, null, "Voucher", "VOUCHER", "CUSTOM", null, false, null,
            BigDecimal("20.00"), BigDecimal.ZERO, PayStatus.PAID, null, PaymentRequestSource.POS,
            """{"staffId":11,"staffName":"Ann","sourceSn":"MASTER-1"}""", true, "2026-12-17 10:00:00",
        )
        val sql = database.openHelper.writableDatabase
        // Removing seeded payment 701 leaves order 500 with nothing paid toward its 20.00.
        sql.execSQL("DELETE FROM order_payment WHERE id = 701")
        sql.execSQL("UPDATE order_info SET pay_amount = '20.00' WHERE id = 500")
        // Channel 31 is registered for shop 7 (dept_id 7) so the voucher payment's channel can be
        // found.
        sql.execSQL("INSERT INTO shop_pay_channel (id, name, status, type, dept_id, is_accounting_payment) VALUES (31, 'Voucher', 1, 'CUSTOM', 7, 1)")
        runBlocking {
            // The master grants the lease to whichever session the caller names, including S0.
            assertTrue(OrderSyncTaskService.acquireOrderPaymentSession(500L, leaseSession, request, token, database).granted)
            val registry = OrderUtil.paymentLocalSessionRegistry
            // The local session is always S1, in the ACQUIRED phase. If the lease went to another
            // session, the commit below lacks authority.
            assertTrue(registry.restoreReleased(database, token, OrderPaymentLocalSessionSnapshot(7L, 500L, "S1", OrderPaymentLocalSessionPhase.ACQUIRED, 1L, request, null, null)))
            // The command id CMD-801 and OFFLINE_CONFIRMED mark this as a payment confirmed
            // offline that now needs durable commit.
            val authorization = registry.beginDurablyAuthorizedCommit(
                database, token, 7L, 500L, "CMD-801", payment, OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED, null, false,
            ) { null }
            OrderUtil.submitRegisteredPaymentCommit(database, authorization, token)
            // The phase after submission is what the caller gets back, and it is CONSUMED on
            // success.
            registry.loadCurrent(database, token, 7L, 500L)?.phase
        }
    }

    @Test
    fun aNonCashTenderAboveTheUnpaidAmountIsRefusedWhileCashMayExceedIt() {
        // 25 is requested against 20 remaining, which is 2500 against 2000 minor units.
        fun request(mode: OrderPaymentRequestAmountMode) = OrderPaymentSessionRequest(
            OrderPaymentMutationSnapshot(3, "20"), "25", mode, 2, ShopCurrencyCalculation.ROUND, 2500L, 2000L,
        )
        // A non-cash tender above the remaining amount is refused when the request is built.
        assertThrows(IllegalArgumentException::class.java) { request(OrderPaymentRequestAmountMode.NON_CASH_TENDER) }
        // A cash tender keeps the full 2500 minor units, with the surplus left as change.
        assertEquals(2500L, request(OrderPaymentRequestAmountMode.CASH_TENDER).requestedMinorUnit)
    }

    private fun lease() = onBackgroundThread {
        // Returns null when the master holds no lease for order 500 in shop 7.
        OrderSyncTaskService.paymentSessionLeaseRegistry.load(7L, 500L, database, ShopDataScope.captureToken())?.lease
    }

    @Test
    fun aRegisteredPaymentCommitsOnTheMasterAndTheSettlementFollows() {
        // The CONSUMED phase confirms the commit went through the local session.
        assertEquals(OrderPaymentLocalSessionPhase.CONSUMED, commitRegisteredPayment("S1"))
        val paid = onBackgroundThread { requireNotNull(database.orderPaymentDao().getById(801L, 7L)) }
        assertEquals("PAID", paid.payStatus)
        assertEquals("Ann", paid.collectionStaffName)
        // The lease was consumed with the commit, so the settlement passes the payment barrier.
        assertNull(lease())
        // The commit pays the order but leaves it in PAY; only the explicit settlement moves it
        // on.
        assertEquals("PAY", order().orderStatus)
        assertEquals(0, BigDecimal("20").compareTo(order().actualAmount))
        assertTrue(settle(PaymentRequestSource.POS))
        assertEquals("SETTLE", order().orderStatus)
    }

    @Test
    fun aPaymentWhoseSessionDoesNotHoldTheLeaseIsRejectedAndNothingIsWritten() {
        // The lease belongs to S0 but the local session is S1, so the master refuses the commit.
        val failure = assertThrows(IllegalStateException::class.java) { commitRegisteredPayment("S0") }
        assertTrue(failure.message.orEmpty().contains("PAYMENT_COMMIT_AUTHORITY_CONFLICT"))
        assertNull(onBackgroundThread { database.orderPaymentDao().getById(801L, 7L) })
        // The revision stays at the seeded 3, so the order row was not touched either.
        assertEquals(3, order().revision)
        // Another session's lease is left standing.
        assertEquals("S0", lease()?.sessionId)
    }
}
