/*
 * Checks DeviceTypeUploadStore, a per-shop queue in preferences holding device type changes.
 * record takes the shop token, the serial of the sending device and a JSON body. read returns the
 * queued records together with a count of unreadable ones. acknowledge removes the given records.
 * Shop 7 is bound before each test and unbound after it.
 */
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

    /**
     * The requestId joins the device id and the target type, so two changes of one device differ
     * in it.
     */
    private fun change(deviceId: Long, sn: String, type: String, shopId: Long = 7L) =
        JSONObject().fluentPut("shopId", shopId).fluentPut("deviceId", deviceId).fluentPut("sn", sn)
            .fluentPut("requestId", "req-$deviceId-$type").fluentPut("targetType", type).toJSONString()

    @Test
    fun aDevicePurposeChangeIsQueuedOncePerDeviceUntilAcknowledged() = runBlocking {
        val token = ShopDataScope.captureToken()
        DeviceTypeUploadStore.record(context, token, "KDS-1", change(11L, "KDS-1", "KDS")) {}
        DeviceTypeUploadStore.record(context, token, "AD-2", change(12L, "AD-2", "AD")) {}
        // A newer change of the same device replaces its queued row.
        DeviceTypeUploadStore.record(context, token, "KDS-1", change(11L, "KDS-1", "SERVER")) {}
        val batch = DeviceTypeUploadStore.read(context, token)
        assertEquals(0, batch.unresolvedCount)
        // The replaced KDS-1 row now comes after AD-2, so a replacement is queued at the end
        // rather than keeping its old place.
        assertEquals(listOf("AD", "SERVER"), batch.records.map { it.getString("targetType") })

        // Acknowledging only the AD-2 record leaves the KDS-1 row queued.
        DeviceTypeUploadStore.acknowledge(context, token, batch.records.filter { it.getString("sn") == "AD-2" })
        assertEquals(listOf("KDS-1"), DeviceTypeUploadStore.read(context, token).records.map { it.getString("sn") })
    }

    @Test
    fun aChangeForAnotherShopOrFromAnotherDeviceIsRefused() = runBlocking {
        val token = ShopDataScope.captureToken()
        // The assertThrows block is not a suspend block, so each record call runs inside its own
        // runBlocking.
        assertThrows(IllegalArgumentException::class.java) {
            // The body names shop 8 while the bound shop is 7.
            runBlocking { DeviceTypeUploadStore.record(context, token, "KDS-1", change(11L, "KDS-1", "KDS", shopId = 8L)) {} }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The serial passed in, KDS-9, differs from the serial in the body, KDS-1.
            runBlocking { DeviceTypeUploadStore.record(context, token, "KDS-9", change(11L, "KDS-1", "KDS")) {} }
        }
        // Neither refused change left a row in the queue.
        assertEquals(emptyList<JSONObject>(), DeviceTypeUploadStore.read(context, token).records)
    }

    @Test
    fun anUnreadableQueueIsKeptAsideAndCountedWhileNewChangesStillQueue() = runBlocking {
        val token = ShopDataScope.captureToken()
        val preferences = context.getSharedPreferences(DeviceTypeUploadStore.PREFS, Context.MODE_PRIVATE)
        // The key "7" is the bound shop's id; its value is text that cannot be parsed as JSON.
        preferences.edit().putString("7", "[{broken").commit()
        assertEquals(1, DeviceTypeUploadStore.read(context, token).unresolvedCount)
        DeviceTypeUploadStore.record(context, token, "KDS-1", change(11L, "KDS-1", "KDS")) {}
        val batch = DeviceTypeUploadStore.read(context, token)
        // The unreadable body is still counted after a new change, and the new change is queued
        // beside it.
        assertEquals(1, batch.unresolvedCount)
        assertEquals(listOf("KDS-1"), batch.records.map { it.getString("sn") })
        // The broken text is kept under "corrupt_bodies:7" as one string in a JSON array, apart
        // from the shop's queue.
        assertEquals(listOf("[{broken"), JSONObject.parseArray(preferences.getString("corrupt_bodies:7", null), String::class.java))
    }
}
