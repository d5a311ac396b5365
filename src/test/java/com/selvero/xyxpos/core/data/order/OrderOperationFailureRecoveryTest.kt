/*
 * Exercises OrderOperationFailureRecovery.capture against an in-memory Room database, with
 * HandlerCompat.captureTerminalRefresh swapped for a hook built by wireRefresh. That hook's fetch
 * lambda counts its calls, writes order 5 as SETTLE and reports SETTLE. Its apply lambda records
 * the scope token it is given. Because recovery finishes on other threads, awaitApplied polls
 * until a token arrives. tearDown clears both static hooks so they do not leak into later tests in
 * the same JVM.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import android.os.Looper
import androidx.room.Room
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 21: after a failed order operation the order's terminal state is fetched and applied. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderOperationFailureRecoveryTest {

    /**
     * allowMainThreadQueries lets the tests and the hook call DAOs directly without moving to a
     * background thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CoreRoomDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun tearDown() {
        // Static hooks outlive this instance, so they are reset before the database is closed.
        HandlerCompat.captureTerminalRefresh = null
        ShopInfoManager.boundShopIdProvider = null
        database.close()
    }

    /**
     * Only the status varies, so the INIT row inserted by a test and the SETTLE row written by the
     * refresh are the same order 5 with totals of 10.00.
     */
    private fun order(status: String) = OrderInfoEntity(
        5L, "SN5", null, "DINE_IN", null, null, status, "POS", null, null,
        BigDecimal("10.00"), null, null, BigDecimal("10.00"), null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, 7L, 1, null, null, null,
        null, "ONLINE", null, null, null, true, 2, "HALF_UP", null, null,
        reported = true,
    )

    /** Wires a refresh that settles order 5 in the database and records what is applied. */
    private fun wireRefresh(refreshed: AtomicInteger, applied: AtomicReference<ShopDataScopeToken?>) {
        // The hook ignores its second argument and reads and writes through the database it is
        // handed.
        HandlerCompat.captureTerminalRefresh = { db, _ ->
            OrderTerminalRefreshSource("source", {}, { orderId ->
                refreshed.incrementAndGet()
                // Settling the stored row first means the database already holds the terminal
                // state the fetch then reports.
                db.orderInfoDao().updateRow(order(OrderLifecycleStatus.SETTLE.storageValue))
                // Any order other than 5 yields null, so a refresh of the wrong order reports no
                // terminal state.
                OrderLifecycleStatus.SETTLE.takeIf { orderId == 5L }
            }, { token -> applied.set(token) })
        }
    }

    /**
     * Returns silently after 5 seconds, and the caller's assertions then fail on a null token.
     */
    private fun awaitApplied(applied: AtomicReference<ShopDataScopeToken?>) {
        val deadline = System.currentTimeMillis() + 5_000L
        while (applied.get() == null && System.currentTimeMillis() < deadline) {
            // Each pass runs work posted to the main looper, and the 10 ms sleep gives background
            // threads time to post it.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10L)
        }
    }

    @Test
    fun aFailedOperationRefreshesTheOrderAndAppliesItsTerminalState() {
        // The shop is bound before captureToken so the token belongs to shop 7.
        ShopInfoManager.boundShopIdProvider = { 7L }
        val token = ShopDataScope.captureToken()
        database.orderInfoDao().insert(order(OrderLifecycleStatus.INIT.storageValue))
        val refreshed = AtomicInteger()
        val applied = AtomicReference<ShopDataScopeToken?>()
        wireRefresh(refreshed, applied)

        val onFailure = OrderOperationFailureRecovery.capture(database, 5L, token, OrderMutationType.PAYMENT_COMMIT.name)
        // A plain IOException is a failure that should start recovery.
        onFailure(IOException("backend timeout"))
        awaitApplied(applied)

        assertEquals(token, applied.get())
        // Exactly one fetch shows the failure did not trigger repeated refreshes.
        assertEquals(1, refreshed.get())
    }

    @Test
    fun cancellationAndAMissingOrderIdStartNoRecovery() {
        ShopInfoManager.boundShopIdProvider = { 7L }
        val token = ShopDataScope.captureToken()
        database.orderInfoDao().insert(order(OrderLifecycleStatus.INIT.storageValue))
        val refreshed = AtomicInteger()
        val applied = AtomicReference<ShopDataScopeToken?>()
        wireRefresh(refreshed, applied)

        // This is java.util.concurrent.CancellationException, the kind that ends an operation when
        // the user leaves, and it must not start a refresh.
        OrderOperationFailureRecovery.capture(database, 5L, token, "PAYMENT_COMMIT")(CancellationException("left the page"))
        // Order id 0 names no order, so recovery is skipped even for a real failure.
        OrderOperationFailureRecovery.capture(database, 0L, token, "PAYMENT_COMMIT")(IOException("no order"))
        // The sleep and the looper drain give any wrongly started recovery time to run before the
        // test asserts that none did.
        Thread.sleep(200L)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, refreshed.get())
        assertNull(applied.get())
    }
}
