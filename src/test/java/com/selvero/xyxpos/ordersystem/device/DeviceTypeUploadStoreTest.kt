package com.selvero.xyxpos.ordersystem.device

import android.app.Application
import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceTypeUploadStoreTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun bindShop() {
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun unbind() {
        ShopInfoManager.boundShopIdProvider = null
    }

    private fun report(deviceId: Long, sn: String, requestId: String) =
        """{"shopId":7,"deviceId":$deviceId,"sn":"$sn","requestId":"$requestId","targetType":"KDS"}"""

    private fun pending() = runBlocking { DeviceTypeUploadStore.read(context, ShopDataScope.captureToken()) }

    @Test
    fun aDeviceKeepsOnlyItsNewestTypeReportUntilItIsSent() = runBlocking {
        val token = ShopDataScope.captureToken()
        DeviceTypeUploadStore.record(context, token, "KDS-1", report(1L, "KDS-1", "r1")) {}
        DeviceTypeUploadStore.record(context, token, "KDS-2", report(2L, "KDS-2", "r2")) {}
        DeviceTypeUploadStore.record(context, token, "KDS-1", report(1L, "KDS-1", "r3")) {}
        val batch = pending()
        assertEquals(0, batch.unresolvedCount)
        assertEquals(listOf("r2", "r3"), batch.records.map { it.getString("requestId") })

        DeviceTypeUploadStore.acknowledge(context, token, listOf(batch.records[0]))
        assertEquals(listOf("r3"), pending().records.map { it.getString("requestId") })
        // A report sent for another device's serial is refused and not stored.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { DeviceTypeUploadStore.record(context, token, "KDS-9", report(3L, "KDS-3", "r4")) {} }
        }
        assertEquals(listOf("r3"), pending().records.map { it.getString("requestId") })
    }

    @Test
    fun anUnreadableQueueIsKeptAsideAndCountedWhileNewReportsStillQueue() = runBlocking {
        context.getSharedPreferences(DeviceTypeUploadStore.PREFS, Context.MODE_PRIVATE).edit().putString("7", "[{broken").commit()
        assertEquals(1, pending().unresolvedCount)
        DeviceTypeUploadStore.record(context, ShopDataScope.captureToken(), "KDS-1", report(1L, "KDS-1", "r1")) {}
        val batch = pending()
        assertEquals(1, batch.unresolvedCount)
        assertEquals(listOf("r1"), batch.records.map { it.getString("requestId") })
        val kept = context.getSharedPreferences(DeviceTypeUploadStore.PREFS, Context.MODE_PRIVATE).getString("corrupt_bodies:7", null)
        assertEquals(listOf("[{broken"), JSONObject.parseArray(kept, String::class.java))
    }
}
