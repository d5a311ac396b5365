/*
 * Builds a fake device under a temp directory: a primary storage folder holding a stale ad file,
 * and a removable, mounted USB volume whose Advertisements folder holds one image. With read
 * permission granted, the shop bound, the ad-display config committed and the database opened, the
 * ad home activity is started. The main looper is then pumped until the activity's UI state lists
 * the USB item or eight seconds pass. The assertions check the copied bytes, the removal of the
 * local file that is absent from the drive, and that the playlist holds only the imported item.
 */
package com.selvero.xyxpos.ad.ui

import android.Manifest
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import retrofit2.SyncLocalConfigPrefs
import java.io.File
import java.nio.file.Files

/**
 * Job 9 from the ad home's start: a drive mounted with an `Advertisements` folder is found when the
 * page opens, its files are imported into the device's folder (orphans deleted) and play.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdMainUsbImportTest {
    /**
     * Temp tree holding both the primary storage and the USB mount; it is deleted at teardown.
     */
    private lateinit var root: File
    private var controller: ActivityController<AdMainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        ShopInfoManager.boundShopIdProvider = null
        // Both caches are static, so values left here would carry into the next test.
        AdRuntimePlaylistCache.cachedPlaylist = null
        ADManagerUtil.scopedCache = null
        forgetOpenedDatabase()
        root.deleteRecursively()
    }

    @Test
    fun theAdHomeImportsAMountedDriveAtStartAndPlaysItsFiles() {
        val app = RuntimeEnvironment.getApplication()
        root = Files.createTempDirectory("ad-usb").toFile()
        val storage = File(root, "sdcard")
        // The device's own ad folder, where the imported file must land.
        val localAds = File(storage, "Advertisements").apply { mkdirs() }
        val usb = File(root, "usb")
        // Three known bytes let the copy be checked byte for byte.
        File(usb, "Advertisements").apply { mkdirs() }.let { File(it, "menu.jpg").writeBytes(byteArrayOf(1, 2, 3)) }
        // A file that is not on the drive and is expected to be deleted by the import.
        File(localAds, "old.png").writeBytes(byteArrayOf(4))
        // Points the shadow's external storage at the temp sdcard folder, so paths derived from it
        // fall inside the temp tree.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        // Registers the usb folder as a removable volume in the MEDIA_MOUNTED state, the kind of
        // drive the page is expected to find at start.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb", usb, "USB", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true)
                .build()
        )
        // Reading files from the drive needs this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        // Cleared here as well as at teardown, so a cache left by a test that ran before this
        // class cannot carry into this one.
        AdRuntimePlaylistCache.cachedPlaylist = null
        ADManagerUtil.scopedCache = null
        SyncLocalConfigPrefs(app).saveCommitted(
            SyncLocalDeviceConfig(DeviceIdentifierUtils.getDeviceSn(app), "Ad screen", SyncChannelType.LAN, SyncDeviceType.AD_DISPLAY, 18961, 18962)
        )
        onBackgroundThread { CoreDatabaseManager.init(app) }

        controller = Robolectric.buildActivity(AdMainActivity::class.java).setup()
        val activity = controller!!.get()
        val deadline = System.currentTimeMillis() + 8_000
        // Polls the activity's state rather than waiting a fixed time, and stops once an item with
        // the id expected for the drive's file appears.
        while (activity.uiState.value.items.none { it.id == "usb:menu.jpg" } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertArrayEquals(byteArrayOf(1, 2, 3), File(localAds, "menu.jpg").readBytes())
        assertFalse(File(localAds, "old.png").exists())
        // Exactly one id is expected; old.png must not remain in the playlist either.
        assertEquals(listOf("usb:menu.jpg"), activity.uiState.value.items.map { it.id })
    }
}
