package com.selvero.xyxpos.core.data.shop

import android.content.Context
import java.io.File

/**
 * The local settings kept per shop in preference files named `<name>_<shopId>` (business
 * preferences, table display areas, automatic table clearing, report queues...).
 */
object SettingSnapshotStore {

    /**
     * Deletes the preference files of [expiredShopId], a shop this device no longer serves. No shop
     * (null) deletes nothing.
     */
    fun cleanupExpiredLocalData(expiredShopId: Long?, context: Context) {
        val shopId = expiredShopId ?: return
        val directory = File(context.applicationContext.applicationInfo.dataDir, "shared_prefs")
        val suffix = "_$shopId.xml"
        directory.listFiles()
            ?.map { it.name }
            ?.filter { it.endsWith(suffix) }
            ?.forEach { fileName ->
                context.applicationContext.deleteSharedPreferences(fileName.removeSuffix(".xml"))
            }
    }
}
