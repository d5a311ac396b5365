/*
 * Checks how DeviceBindingStore keeps this device's remote binding in preferences and ties it to
 * the shop id that ShopInfoManager reports. Each test starts with shop 7 bound through the
 * provider and ends by clearing the provider and the store's cached shop id snapshot, so no test
 * inherits another's bound shop. A save returns a token with a shop id and a generation. Clearing
 * the binding is refused when given an older generation. A rebind to another shop keeps the old
 * shop pending for cleanup until that cleanup is reported done.
 */
package com.selvero.xyxpos.ordersystem.device

import android.app.Application
import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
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
class DeviceBindingStoreTest {
    /**
     * A getter, so each use reads the Robolectric application of the test that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun bindShop() {
        // Saves below compare the device's deptId with this shop id; device() uses 7 so that they
        // match.
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun forgetBinding() {
        ShopInfoManager.boundShopIdProvider = null
        // The snapshot and its initialized flag are reset together, so the next test starts with
        // no cached shop id.
        DeviceBindingStore.boundShopIdSnapshot = null
        DeviceBindingStore.boundShopIdSnapshotInitialized = false
    }

    /**
     * Every field except the serial is fixed, so two calls with the same serial give equal values,
     * which the equality check on load relies on.
     */
    private fun device(sn: String) =
        DeviceRemoteInfo(id = 11L, sn = sn, name = "Front", type = "AD_DISPLAY", bind = true, host = false, deptId = 7L, shopName = "Shop", isLocal = false)

    @Test
    fun aRemoteBindingIsStoredAndUnbindingClearsItWithTheLocalDirectory() {
        DeviceBindingStore.upsertLocalDevice(context, device("AD-1"))
        DeviceBindingStore.upsertLocalDevice(context, device("KDS-1"))
        // The returned token carries shop 7 and the generation that the clear below is checked
        // against.
        val token = DeviceBindingStore.save(context, device("AD-1"), isLocal = false, rebindAllowed = true)
        assertEquals(7L, token.shopId)
        assertEquals(device("AD-1"), DeviceBindingStore.load(context))
        // The bound serial leaves the list of locally registered devices.
        assertEquals(listOf("KDS-1"), DeviceBindingStore.loadLocalDevices(context).map { it.sn })

        // Taken before the clear so the test can check that one committed clear raises the
        // revision by exactly one.
        val revision = DeviceBindingStore.assignmentRevision.value
        // A generation from before the binding changed is refused and clears nothing.
        assertThrows(IllegalStateException::class.java) {
            // A generation one behind the saved one, e.g. 5 after a save that gave 6, counts as
            // from before the change.
            DeviceBindingStore.clearBoundShop(context, token.generation - 1L) {}
        }
        // The current generation is read fresh from ShopDataScope, and the extra block is left
        // empty.
        val result = DeviceBindingStore.clearBoundShop(context, ShopDataScope.captureToken().generation) {}
        assertTrue(result.committed)
        assertNull(DeviceBindingStore.load(context))
        assertEquals(revision + 1L, DeviceBindingStore.assignmentRevision.value)
        // Clearing the binding also empties the local directory, which still held KDS-1 after the
        // save.
        assertEquals(emptyList<DeviceRemoteInfo>(), DeviceBindingStore.loadLocalDevices(context))
    }

    @Test
    fun aStoredBindingWithoutItsShopIsNotLoaded() {
        // Writes a binding by hand with only the sn, bind and is_local keys; commit() writes
        // synchronously, so the load below sees it.
        context.getSharedPreferences("remote_device_binding_info", Context.MODE_PRIVATE).edit()
            .putString("sn", "AD-1").putBoolean("bind", true).putBoolean("is_local", false).commit()
        assertNull(DeviceBindingStore.load(context))
        DeviceBindingStore.initializeBoundShopIdSnapshot(context)
        // The snapshot built from the same record also stays null, so this record never yields a
        // bound shop.
        assertNull(DeviceBindingStore.boundShopIdSnapshot)
    }

    @Test
    fun aRebindToAnotherShopKeepsTheOldShopForCleanupUntilItIsDone() {
        DeviceBindingStore.save(context, device("AD-1"), isLocal = false, rebindAllowed = true)
        // The bound shop now reports 8, while the stored binding still says 7.
        ShopInfoManager.boundShopIdProvider = { 8L }
        val moved = device("AD-1").copy(deptId = 8L)
        // Without the rebind path, a save for another shop never overwrites the bound one.
        assertThrows(IllegalArgumentException::class.java) {
            // With rebindAllowed false, a deptId other than the stored one makes the save throw.
            DeviceBindingStore.save(context, moved, isLocal = false, rebindAllowed = false)
        }
        // Skipping the shop check and naming 7 as the cleanup shop lets the save replace shop 7
        // with 8 while keeping 7 pending.
        val token = DeviceBindingStore.save(context, moved, isLocal = false, skipShopCheck = true, rebindAllowed = true, rebindCleanupShopId = 7L)
        assertEquals(8L, DeviceBindingStore.load(context)!!.deptId)
        assertEquals(setOf(7L), DeviceBindingStore.pendingRebindCleanupShops(context, token.generation))
        // After cleanup for shop 7 is reported done, the pending set for the same generation is
        // empty.
        DeviceBindingStore.completeRebindCleanup(context, 7L)
        assertEquals(emptySet<Long>(), DeviceBindingStore.pendingRebindCleanupShops(context, token.generation))
    }

    @Test
    fun onlyTheCachedRemoteBindingOfThisShopAndThisDeviceIsTrustedOffline() {
        DeviceBindingStore.save(context, device("AD-1"), isLocal = false, rebindAllowed = true)
        val cached = DeviceBindingStore.loadStrictFieldSnapshot(context)!!
        // A trusted identity needs the cached shop to match the given one, a non-null shop, the
        // exact serial (the lowercase "ad-1" is refused) and a binding that is not local.
        assertEquals(TrustedDeviceBindingIdentity(deviceId = 11L, sn = "AD-1", shopId = 7L), resolveTrustedDeviceBindingIdentity(cached, 7L, "AD-1"))
        assertNull(resolveTrustedDeviceBindingIdentity(cached, 8L, "AD-1"))
        assertNull(resolveTrustedDeviceBindingIdentity(cached, null, "AD-1"))
        assertNull(resolveTrustedDeviceBindingIdentity(cached, 7L, "ad-1"))
        assertNull(resolveTrustedDeviceBindingIdentity(cached.copy(isLocal = true), 7L, "AD-1"))
    }
}
