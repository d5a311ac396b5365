/*
 * Exercises the per-shop directory of registered peer devices and the routing of device reports.
 * Shop 7 is bound before each test and the static hooks are reset to null after it.
 * DeviceBindingStore keeps entries matched by trimmed serial, and observe removes a device it sees
 * bound to another shop. resolveDeviceBackendRoute chooses a direct or via-master route from the
 * runtime state. load reads the stored master snapshot to list discovery addresses.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.download.RxJavaPlugins as DownloadMasterSource
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import android.app.Application
import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.load
import com.selvero.xyxpos.core.device.observe
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalDeviceDirectoryTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun bindShop() {
        // With the bound shop at 7, device() entries default to it, and shops 8 or 9 count as
        // other shops.
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun unbind() {
        // These hooks are static, so each one is cleared here to keep later tests independent of
        // this class.
        ShopInfoManager.boundShopIdProvider = null
        CoreDeviceDirectory.loader = null
        CoreDeviceDirectory.heartbeatRevision = null
        CoreDeviceDirectory.onMasterHeartbeat = null
        CoreDeviceDirectory.discoveryAddresses = null
        CoreMasterConnection.openDeviceList = null
        CoreAppUpdateManager.sourceProvider = null
        CoreAppUpdateManager.sourceIdentityProvider = null
        DownloadMasterSource.open = null
        DownloadMasterSource.isBoundSlave = null
        OrderSyncTaskService.deviceControlRequestHandler = null
    }

    /**
     * Builds a bound, non-host KDS entry for shopId (7 by default); the false isLocal it passes
     * still reads back as true from the store.
     */
    private fun device(sn: String, name: String, shopId: Long = 7L) =
        DeviceRemoteInfo(id = null, sn = sn, name = name, type = "KDS", bind = true, host = false, deptId = shopId, shopName = "Shop", isLocal = false)

    @Test
    fun registeredDevicesOfTheShopAreKeptBySerialAndAMovedOneIsDropped() {
        DeviceBindingStore.upsertLocalDevice(context, device("KDS-1", "Kitchen"))
        DeviceBindingStore.upsertLocalDevice(context, device("KDS-2", "Bar"))
        // The same serial replaces its entry in place.
        DeviceBindingStore.upsertLocalDevice(context, device(" KDS-1 ", "Kitchen 2"))
        val devices = DeviceBindingStore.loadLocalDevices(context)
        assertEquals(listOf("Kitchen 2", "Bar"), devices.map { it.name })
        // The store marks every loaded entry as local, whatever flag it was given.
        assertTrue(devices.all { it.isLocal })

        // Once KDS-2 is seen bound to shop 9, it leaves this shop's directory for good.
        assertTrue(observe(context, ShopDataScope.captureToken(), "KDS-2", 9L) {})
        // The remaining serial is compared trimmed, so the check holds whether or not the store
        // kept the padding from the second upsert.
        assertEquals(listOf("KDS-1"), DeviceBindingStore.loadLocalDevices(context).map { it.sn.trim() })
        DeviceBindingStore.removeLocalDevice(context, "KDS-1")
        assertEquals(emptyList<DeviceRemoteInfo>(), DeviceBindingStore.loadLocalDevices(context))
    }

    @Test
    fun aDeviceOfAnotherShopOrWithoutBindingIsNotRegistered() {
        // A deptId other than the bound shop makes registration throw IllegalArgumentException,
        // and so does a null bind flag.
        assertThrows(IllegalArgumentException::class.java) { DeviceBindingStore.upsertLocalDevice(context, device("KDS-3", "Other", shopId = 8L)) }
        assertThrows(IllegalArgumentException::class.java) {
            DeviceBindingStore.upsertLocalDevice(context, device("KDS-3", "Loose").copy(bind = null))
        }
        // Neither rejected call left an entry behind.
        assertEquals(emptyList<DeviceRemoteInfo>(), DeviceBindingStore.loadLocalDevices(context))
    }

    @Test
    fun deviceReportsGoFromTheHostDirectlyAndElseThroughTheConnectedMaster() {
        val token = ShopDataScope.captureToken()
        val runtime = SyncLocalRuntimeState(7L, token.generation, "KDS-1", "Kitchen", SyncDeviceType.KDS, false, true, true, 1L)
        // A non-host runtime with a known master gets an indirect route naming that master's
        // serial.
        assertEquals(DeviceBackendRoute(false, "POS-1"), resolveDeviceBackendRoute(token, runtime) { "POS-1" })
        assertEquals(DeviceBackendRoute(true, ""), resolveDeviceBackendRoute(token, runtime.copy(isHost = true)) { null })
        // No master known yet, an unsettled role, or a runtime of an older binding: no route.
        assertNull(resolveDeviceBackendRoute(token, runtime) { " " })
        assertNull(resolveDeviceBackendRoute(token, runtime.copy(roleReady = false)) { "POS-1" })
        // Being one generation behind the token is enough to refuse a route.
        assertNull(resolveDeviceBackendRoute(token, runtime.copy(bindingGeneration = token.generation - 1)) { "POS-1" })
    }

    @Test
    fun lanDiscoveryAsksTheStoredDirectorysOtherDevicesOnceDeviceControlIsInitialized() {
        DeviceMasterSwitchCoordinator.initialize(context)
        // Snapshot for shop 7 that names POS-1 and lists POS-1 and AD-1, each with a LAN address.
        val snapshot = create(7L, 3L, "POS-1", listOf(
            CoreDeviceRuntimeInfo("POS-1", 1L, "Host", "POS", "10.1.0.2", true, false, true),
            CoreDeviceRuntimeInfo("AD-1", 2L, "Ad", "AD_DISPLAY", "10.1.0.3", false, true, true),
        ))
        // Written straight under the shop 7 key of the directory preferences; commit() writes
        // synchronously, so load sees it at once.
        context.getSharedPreferences(CoreSyncEnvironment.preferencesName("master_device_directory"), Context.MODE_PRIVATE)
            .edit().putString("snapshot:7", snapshot.json().toString()).commit()
        // Asked for AD-1, load returns only the other device's address and leaves out the asker's
        // own.
        assertEquals(listOf("10.1.0.2"), load(context, ShopDataScope.captureToken(), "AD-1"))
    }
}
