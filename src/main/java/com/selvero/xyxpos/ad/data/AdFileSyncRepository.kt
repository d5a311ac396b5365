/*
 * Copies advertisement media from a mounted USB drive's Advertisements folder into the device's
 * external-storage Advertisements folder and keeps a config file beside it. syncAdFilesFromUsb
 * runs importUsbAdvertisements on the IO dispatcher. That import waits for the USB folder and its
 * media files, picks a config, and stops early for an offline config on a non-activated device. It
 * then copies only new or resized files, reporting progress on the main thread, writes the configs
 * and removes local media the drive no longer holds. Most file steps first call
 * requireStorageAccess, so losing storage access at any of them aborts the whole import through
 * one exception.
 */
package com.selvero.xyxpos.ad.data

import android.content.Context
import android.os.Environment
import com.selvero.xyxpos.ad.bean.AdConfig
import com.selvero.xyxpos.ad.bean.AdFileConfig
import com.selvero.xyxpos.ad.bean.AdScheduleConfig
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import retrofit2.SyncLocalConfigPrefs
import java.io.File
import java.io.IOException

class AdFileSyncRepository(val context: Context) {
    suspend fun importUsbAdvertisements(callback: suspend (AdImportProgress) -> Unit): AdFileSyncResult {
        val sourceDir = waitForUsbAdvertisementDir() ?: return AdFileSyncResult.UsbNotDetected

        val sourceFiles = waitForUsbMediaFiles(sourceDir)
        requireStorageAccess()
        val usbConfigFile = File(sourceDir, "adConfig.txt")
        val sourceConfig = `GlideBuilder$1`.readConfig(usbConfigFile)
        // Config precedence is the USB file, then the local config, then a generated all-day
        // schedule. In the generated schedule, files are ordered by oldest modification first and
        // numbered from 1, images get duration 5 and other files 0; for example, an older a.jpg
        // and a newer b.mp4 become sort 1/duration 5 and sort 2/duration 0.
        val localConfig = sourceConfig
            ?: `GlideBuilder$1`.readLocalConfig()
            ?: AdConfig(
                mode = "online",
                schedules = listOf(
                    AdScheduleConfig(
                        startTime = "00:00",
                        endTime = "24:00",
                        files = sourceFiles
                            .sortedWith(AdFileComparator(AdFileSortMode.MODIFIED_ASC))
                            .mapIndexed { index, file ->
                                AdFileConfig(
                                    size = file.length(),
                                    duration = if (AdFileTypes.isImage(file.name)) {
                                        5
                                    } else {
                                        0
                                    },
                                    sort = index + 1,
                                    name = file.name
                                )
                            }
                    )
                )
            )
        // This check comes before any copy or write, so an offline config on a non-activated
        // device leaves local storage untouched.
        if (localConfig.mode.equals("offline", ignoreCase = true) && !isAdDeviceActivated()) {
            return AdFileSyncResult.NotAssigned
        }
        val targetDir = File(Environment.getExternalStorageDirectory(), "Advertisements")
        // A file counts as changed only by name and length, so a same-named file of equal size is
        // skipped.
        val changedFiles = sourceFiles.filter { sourceFile ->
            val targetFile = File(targetDir, sourceFile.name)
            !targetFile.exists() || targetFile.length() != sourceFile.length()
        }
        val totalImageCount = changedFiles.count { AdFileTypes.isImage(it.name) }
        val totalVideoCount = changedFiles.count { AdFileTypes.isVideo(it.name) }
        var imageCount = 0
        var videoCount = 0
        // The target directory is created only when at least one file will be copied.
        if (changedFiles.isNotEmpty()) {
            requireStorageAccess()
            if (!targetDir.isDirectory && !targetDir.mkdirs()) {
                throw IllegalStateException("无法创建本机广告目录 path=${targetDir.absolutePath}")
            }
        }
        // Counters rise before the callback, so each report includes the current file: with one
        // image and two videos, the first report is index 0, imageCount 1 of 1, videoCount 0 of 2.
        changedFiles.forEachIndexed { index, sourceFile ->
            if (AdFileTypes.isImage(sourceFile.name)) {
                imageCount += 1
            }
            if (AdFileTypes.isVideo(sourceFile.name)) {
                videoCount += 1
            }
            // The copy waits until the callback finishes on the main thread.
            withContext(Dispatchers.Main) {
                callback(
                    AdImportProgress(
                        index = index,
                        total = changedFiles.size,
                        imageCount = imageCount,
                        totalImageCount = totalImageCount,
                        videoCount = videoCount,
                        totalVideoCount = totalVideoCount
                    )
                )
            }
            val targetFile = File(targetDir, sourceFile.name)
            requireStorageAccess()
            // Copy into a temp file first so a partial copy never replaces the target.
            val tempFile = File.createTempFile("ad-", ".part", targetFile.parentFile)
            try {
                sourceFile.copyTo(tempFile, overwrite = true)
                // Checking cancellation here stops a cancelled import before the copied file
                // replaces the target.
                currentCoroutineContext().ensureActive()
                requireStorageAccess()
                if (!tempFile.renameTo(targetFile)) {
                    throw IOException("广告素材替换失败 source=$sourceFile target=$targetFile")
                }
            } finally {
                // This removes the temp file whenever copying or renaming throws; after a
                // successful rename nothing is left at that path.
                tempFile.delete()
            }
        }
        currentCoroutineContext().ensureActive()
        requireStorageAccess()
        val localConfigFile = File(File(Environment.getExternalStorageDirectory(), "Advertisements"), "adConfig.txt")
        // The local config is rewritten even when no file changed, and a failed write aborts with
        // an exception.
        if (!`GlideBuilder$1`.writeConfig(localConfigFile, localConfig)) {
            throw IllegalStateException("本机广告配置写入失败 path=$localConfigFile")
        }
        // The chosen config goes back to the USB drive only when the drive had none, and a failed
        // write here is ignored.
        if (sourceConfig == null) {
            `GlideBuilder$1`.writeConfig(usbConfigFile, localConfig)
            requireStorageAccess()
        }
        // Returning here skips orphan cleanup, so an empty USB folder never deletes local media.
        if (sourceFiles.isEmpty()) {
            return AdFileSyncResult.NoFiles
        }
        // Local media files whose names are absent from the USB set are deleted, and a failed
        // delete is ignored.
        val sourceNames = sourceFiles.map { it.name }.toSet()
        (targetDir.listFiles() ?: emptyArray())
            .filter { AdFileTypes.isMedia(it) }
            .filterNot { it.name in sourceNames }
            .forEach { orphanFile ->
                requireStorageAccess()
                orphanFile.delete()
            }
        return AdFileSyncResult.Success(
            total = sourceFiles.size,
            copied = changedFiles.size
        )
    }

    /** Runs the USB import; missing storage access is answered as [AdFileSyncResult.PermissionRequired]. */
    suspend fun syncAdFilesFromUsb(callback: suspend (AdImportProgress) -> Unit): AdFileSyncResult =
        try {
            // Only the permission exception becomes a result; any other exception propagates to
            // the caller.
            withContext(Dispatchers.IO) { importUsbAdvertisements(callback) }
        } catch (e: UsbStoragePermissionRequiredException) {
            AdFileSyncResult.PermissionRequired
        }

    /** True when a mounted USB drive holds an `Advertisements` folder. */
    fun hasUsbAdvertisementSource(): Boolean {
        // Missing access throws instead of returning false.
        requireStorageAccess()
        return Trace.mountedUsbAdvertisementDirs(context).isNotEmpty()
    }

    /**
     * The device counts as activated only if a saved sync config exists and its device type is
     * AD_DISPLAY.
     */
    fun isAdDeviceActivated(): Boolean {
        val prefs = SyncLocalConfigPrefs(context.applicationContext)
        if (!prefs.hasSavedConfig()) {
            return false
        }
        val fallbackName = context.getString(R.string.core_common_digital_signage)
        return prefs.load(fallbackName).deviceType == SyncDeviceType.AD_DISPLAY
    }

    /**
     * This throws the nested SecurityException subclass, which syncAdFilesFromUsb turns into
     * PermissionRequired.
     */
    fun requireStorageAccess() {
        if (!Okio.canAccessPublicFiles(context)) {
            throw UsbStoragePermissionRequiredException()
        }
    }

    // Polls for a mounted USB advertisement directory, once a second.
    suspend fun waitForUsbAdvertisementDir(): File? {
        // There are 12 attempts with a delay only between them, so about 11 seconds at most, and
        // the first mounted directory wins.
        repeat(12) { attempt ->
            requireStorageAccess()
            val readyDir = Trace.mountedUsbAdvertisementDirs(context)
                .firstOrNull()
            if (readyDir != null) {
                return readyDir
            }
            if (attempt < 11) {
                delay(1000L)
            }
        }
        // A final access check means a permission lost while waiting is reported as such, not as a
        // missing drive.
        requireStorageAccess()
        return null
    }

    // Polls the USB directory until it lists media files, once a second.
    suspend fun waitForUsbMediaFiles(sourceDir: File): List<File> {
        // After about 11 seconds without media, it returns an empty list, and the import then ends
        // in NoFiles after writing configs.
        repeat(12) { attempt ->
            requireStorageAccess()
            val mediaFiles = sourceDir
                .listFiles()
                .orEmpty()
                .filter { AdFileTypes.isMedia(it) }
            if (mediaFiles.isNotEmpty()) {
                return mediaFiles
            }
            if (attempt < 11) {
                delay(1000L)
            }
        }
        requireStorageAccess()
        return emptyList()
    }

    class UsbStoragePermissionRequiredException : SecurityException()
}
