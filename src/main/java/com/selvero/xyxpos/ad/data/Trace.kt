package com.selvero.xyxpos.ad.data

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File

/** Finds the `Advertisements` folders on mounted removable drives. */
object Trace {
    fun mountedUsbAdvertisementDirs(context: Context): List<File> {
        val storageManager = context.getSystemService(StorageManager::class.java) ?: return emptyList()
        return storageManager.storageVolumes
            .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { volume ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory
                else runCatching { volume.javaClass.getMethod("getPath").invoke(volume) as? String }.getOrNull()?.let { File(it) }
            }
            .map { File(it, "Advertisements") }
            .filter { it.isDirectory }
    }
}
