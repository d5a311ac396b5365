/*
 * Tests AdFileSyncRepository against a fake removable USB volume and fake external storage, both
 * placed in a fresh temporary directory for each test. The import test puts a new file, a
 * same-size file and an orphan into the two folders. It runs importUsbAdvertisements on
 * Dispatchers.IO while turning the main looper, then checks the result, the file contents, the
 * progress reports and the adConfig.txt written on both sides. The second test clears every volume
 * and expects no USB source.
 */
package com.selvero.xyxpos.ad.data

import android.Manifest
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files

/** Job 9: changed files are copied from the USB `Advertisements` folder and orphans are deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdFileSyncRepositoryTest {
    private lateinit var root: File
    private lateinit var usbAds: File
    private lateinit var localAds: File

    @Before
    fun mountUsb() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A new temporary root per test keeps files from earlier tests out of both folders, and
        // cleanUp deletes it afterwards.
        root = Files.createTempDirectory("ads").toFile()
        val usb = File(root, "usb")
        usbAds = File(usb, "Advertisements").apply { mkdirs() }
        val local = File(root, "sdcard")
        localAds = File(local, "Advertisements").apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(local.toPath())
        // The volume is mounted, removable, and rooted at the usb folder, so its Advertisements
        // folder sits at the top of the volume.
        val volume = StorageVolumeBuilder("usb", usb, "USB", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true)
            .build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        // Read permission is granted up front so a permission check cannot end the import early.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The all-files-access check reads the first external storage dir.
        ShadowEnvironment.addExternalDir(local.path)
    }

    @After
    fun cleanUp() {
        root.deleteRecursively()
    }

    @Test
    fun usbImportCopiesChangedFilesAndDeletesOrphans() {
        File(usbAds, "menu.jpg").writeBytes(byteArrayOf(1, 2, 3))
        File(usbAds, "promo.mp4").writeBytes(byteArrayOf(9, 9, 9, 9, 9))
        // Same size on both sides: left as it is. A local file the drive no longer has is an orphan.
        File(localAds, "promo.mp4").writeBytes(byteArrayOf(7, 7, 7, 7, 7))
        File(localAds, "old.png").writeBytes(byteArrayOf(4))

        val progress = mutableListOf<AdImportProgress>()
        val repository = AdFileSyncRepository(ApplicationProvider.getApplicationContext())
        // Running the import off the main thread lets the loop below keep idling the main looper
        // while it waits.
        val import = GlobalScope.async(Dispatchers.IO) {
            repository.importUsbAdvertisements { progress += it }
        }
        // The progress callback runs on the main thread, so the test keeps its looper turning.
        while (!import.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        // total 2 counts the drive's two files. copied 1 is menu.jpg alone, because promo.mp4 is
        // skipped for having a matching size.
        assertEquals(AdFileSyncResult.Success(total = 2, copied = 1), import.getCompleted())
        assertArrayEquals(byteArrayOf(1, 2, 3), File(localAds, "menu.jpg").readBytes())
        assertArrayEquals(byteArrayOf(7, 7, 7, 7, 7), File(localAds, "promo.mp4").readBytes())
        assertFalse(File(localAds, "old.png").exists())
        assertEquals(listOf(AdImportProgress(0, 1, 1, 1, 0, 0)), progress)
        // The schedule built from the drive's files is stored locally and written back to the drive.
        assertTrue(File(localAds, "adConfig.txt").isFile)
        assertTrue(File(usbAds, "adConfig.txt").isFile)
        // The schedule names both drive files, including the skipped promo.mp4, but not the
        // deleted old.png. The names are compared as a set so their order does not matter.
        assertEquals(listOf("promo.mp4", "menu.jpg").toSet(), `GlideBuilder$1`.readLocalConfig()!!.schedules.single().files.map { it.name }.toSet())
    }

    @Test
    fun noMountedDriveIsReported() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(StorageManager::class.java))
            .resetStorageVolumeList()
        val repository = AdFileSyncRepository(ApplicationProvider.getApplicationContext())
        assertFalse(repository.hasUsbAdvertisementSource())
    }
}
