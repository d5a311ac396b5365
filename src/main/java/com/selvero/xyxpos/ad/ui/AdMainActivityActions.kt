/*
 * Bundles the callbacks AdMainActivity hands out, each a lambda forwarding to one activity member,
 * and builds the two repositories from that activity.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.data.AdFileSyncRepository
import com.selvero.xyxpos.ad.data.AdRepository

private class AdMainActivityActions(
    private val activity: AdMainActivity
) {
    val startUsbSync: () -> Unit = {
        activity.startUsbSync(manualTrigger = true)
    }

    val dismissUsbPermissionPrompt: () -> Unit = {
        activity.showUsbStoragePermissionPrompt = false
    }

    val resetSyncState: () -> Unit = {
        activity.setSyncState(null)
    }

    val onAdCacheChanged: () -> Unit = {
        activity.requestAdvertisementLoad(reason = "ad_cache_changed")
    }

    val onMediaCacheUpdated: () -> Unit = {
        activity.requestAdvertisementLoad(reason = "ad_media_cache_updated")
    }

    /**
     * onMediaCacheUpdated is declared above this line because property initializers run in order,
     * so it is already set when passed here.
     */
    val repository = AdRepository(activity.applicationContext, onMediaCacheUpdated)

    val fileSyncRepository = AdFileSyncRepository(activity)
}
