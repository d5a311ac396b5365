/*
 * Checks that the PAYMENT_SETTING master-data download replaces shop 7's payment relations with
 * the ones the backend stub serves, and stores the pay channel nested in a relation. setUp binds
 * the stub to the application and seeds a stale relation 30. Each test then runs a single download
 * task on a background thread and reads the database back. The second test shows that an id listed
 * twice fails the whole task, and the seeded relation stays in place.
 */
package com.selvero.xyxpos.core.data.realdata

import android.app.Application
import backend.ShopBackendStub
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.testing.onBackgroundThread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Job 6, PAYMENT_SETTING: the master-data download writes the shop's payment relations and their
 * channels from the backend, and drops the relations the backend no longer lists.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentSettingSyncTest {
    /**
     * The stub answers by path. Each test registers its own response with put before it calls
     * download.
     */
    private val backend = ShopBackendStub()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before the seed insert below, and tearDown undoes it with unbindShopFromBackend.
        bindShopToBackend(app, backend)
        // A relation the backend no longer lists.
        onBackgroundThread {
            // The 7L here is the shop that getAll(7L) reads back later, so relation 30 is the
            // stale row a successful download has to drop.
            CoreDatabaseManager.getDatabase().shopPayChannelDao().insertAll(
                listOf(ShopPayChannelEntity(30L, null, "Old", null, true, "CUSTOM", 7L, null, null, true)),
            )
        }
    }

    @After
    fun tearDown() {
        unbindShopFromBackend(backend)
    }

    /**
     * Runs exactly one task and takes its only result, and single() throws if the list holds no
     * result or more than one. The token is captured at call time for the bound shop, and both
     * trailing lambdas do nothing.
     */
    private fun download(): RealDataSyncTaskResult = onBackgroundThread {
        runBlocking {
            executeRealDataSyncTasks(
                listOf(RealDataSyncTask.PAYMENT_SETTING), Logger.Builder(printer = {}), ShopDataScope.captureToken(), {}, {},
            ).single()
        }
    }

    @Test
    fun paymentSettingsReplaceTheShopsRelations() {
        backend.put(
            "/pay/rest/app/pay/listByShopId",
            JSON.parseArray(
                """[{"id":31,"deptId":7,"channelId":5,"name":"Cash","type":"SYSTEM","status":true,
                     "payChannel":{"id":5,"name":"Cash","code":"CASH","status":true}},
                    {"id":32,"deptId":7,"name":"Voucher","type":"CUSTOM","status":true}]""",
            ),
        )

        val result = download()

        assertTrue(result.message, result.success)
        assertEquals(4, result.rowCount)
        val database = CoreDatabaseManager.getDatabase()
        val (relations, channel) = onBackgroundThread {
            // Sorting by id makes the comparison independent of the DAO's row order. Relation 30
            // is absent from this list because the download dropped it.
            database.shopPayChannelDao().getAll(7L).sortedBy { it.id } to database.payChannelDao().getById(5L)
        }
        // Cash is a system channel that is not booked as an accounting payment; a custom one is.
        assertEquals(listOf(31L to false, 32L to true), relations.map { it.id to it.accountingPayment })
        // The channel comes from the nested payChannel object of relation 31 and is stored under
        // its own id 5.
        assertEquals("CASH", channel?.code)
    }

    @Test
    fun aRelationListedTwiceFailsAndNothingIsDeleted() {
        backend.put(
            "/pay/rest/app/pay/listByShopId",
            JSON.parseArray(
                """[{"id":32,"deptId":7,"name":"Voucher","type":"CUSTOM"},
                    {"id":32,"deptId":7,"name":"Voucher 2","type":"CUSTOM"}]""",
            ),
        )

        val result = download()

        assertFalse(result.success)
        val ids = onBackgroundThread { CoreDatabaseManager.getDatabase().shopPayChannelDao().getAll(7L).map { it.id } }
        // Only seeded relation 30 is left: neither Voucher row was written and the stale row was
        // not deleted, so the failed download left the table as it was.
        assertEquals(listOf(30L), ids)
    }
}
