/*
 * Holds the two permission result callbacks; both start USB sync as a manual trigger once public
 * files can be accessed.
 */
package com.selvero.xyxpos.ad.ui

import androidx.activity.result.ActivityResult
import com.selvero.xyxpos.ad.data.Okio

private class AdMainActivityResultCallbacks(
    private val activity: AdMainActivity
) {
    val allFilesPermissionSettingsCallback: (ActivityResult) -> Unit =
        { if (Okio.canAccessPublicFiles(activity)) activity.startUsbSync(true) }

    /**
     * Access is rechecked through Okio rather than read from the map, and the app settings open
     * only when access is still missing and some permission was denied permanently.
     */
    val usbPermissionCallback: (Map<String, Boolean>) -> Unit = { grantedPermissions ->
        val granted = Okio.canAccessPublicFiles(activity)
        if (granted) activity.startUsbSync(true)
        if (!granted && grantedPermissions.isNotEmpty()) {
            // A denied permission without a rationale can only be granted from the app settings
            val deniedPermanently = grantedPermissions.any { (permission, isGranted) -> !isGranted && !activity.shouldShowRequestPermissionRationale(permission) }
            if (deniedPermanently) activity.openUsbPermissionSettings(listOf(Okio.applicationDetailsSettingsIntent(activity)))
        }
    }
}
