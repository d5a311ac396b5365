/*
 * Runs one USB ad import for the ad home activity and turns its outcome into the sync dialog's
 * state. The repository's progress callback writes directly into the activity's sync state. The
 * final result then picks a message, an auto-dismiss timer stored in usbResultDismissJob, and a
 * playlist reload. A failure shows an error message for ten seconds instead. A PermissionRequired
 * result clears the dialog and either raises the permission prompt or, when no prompt is wanted,
 * sets startupUsbSyncTriggered back to false. The function must be called from a coroutine,
 * because both the sync and the timers suspend.
 */
package com.selvero.xyxpos.ad.ui

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.data.AdFileSyncResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * USB ad import started from the ad home: progress and result in the sync dialog, the storage
 * permission prompt when access is missing, then the playlist is reloaded.
 */
internal suspend fun syncUsbAdvertising(
    activity: AdMainActivity,
    promptForPermission: Boolean
) {
    // The dialog gets this first state before the repository is called, and each progress callback
    // then replaces it.
    activity.setSyncState(
        AdFileSyncUiState(
            message = CoreText.Resource(R.string.ad_detecting_usb_disk_advertising_directory, emptyList()),
        )
    )
    val syncResult = try {
        Result.success(
            activity.fileSyncRepository.syncAdFilesFromUsb { progress -> activity.setSyncState(progress) }
        )
    } catch (throwable: Throwable) {
        // Cancellation is rethrown, so leaving the calling scope stops the import instead of
        // reporting it as a failed sync.
        if (throwable is CancellationException) throw throwable
        Result.failure(throwable)
    }
    syncResult.onSuccess { result ->
        val state = when (result) {
            AdFileSyncResult.NotAssigned -> AdFileSyncUiState(
                message = CoreText.Resource(
                    R.string.ad_this_device_is_not_assigned_as_digital_signage_usb_ads,
                    emptyList()
                ),
            )

            AdFileSyncResult.UsbNotDetected -> AdFileSyncUiState(
                message = CoreText.Resource(
                    R.string.ad_the_usb_drive_containing_the_advertisements_directory_was_not_detected,
                    emptyList()
                ),
            )

            AdFileSyncResult.NoFiles -> AdFileSyncUiState(
                message = CoreText.Resource(
                    R.string.ad_there_are_no_playable_media_files_in_the_advertisements_directory,
                    emptyList()
                ),
            )

            // Null marks the permission case handled below; every other result maps to a visible
            // state.
            AdFileSyncResult.PermissionRequired -> null

            is AdFileSyncResult.Success -> AdFileSyncUiState(
                message = CoreText.Resource(R.string.ad_advertising_file_synchronization_completed, emptyList()),
                progressText = CoreText.Resource(
                    R.string.ad_total_files_new_updated_format,
                    listOf(result.total, result.copied)
                ),
            )
        }
        // No state to show: the USB storage could not be read without permission.
        if (state == null) {
            activity.setSyncState(null)
            if (promptForPermission) {
                activity.showUsbStoragePermissionPrompt = true
            } else {
                activity.startupUsbSyncTriggered = false
            }
            return@onSuccess
        }

        // For example, UsbNotDetected and NoFiles stay for 5 s, NotAssigned for 3 s and Success
        // for 10 s.
        val dismissDelay = result.dismissDelay()
        activity.setSyncState(state)
        // The timer runs in the activity's lifecycle scope, so it outlives this call and ends with
        // that scope.
        activity.usbResultDismissJob = activity.lifecycleScope.launch {
            delay(dismissDelay)
            activity.setSyncState(null)
        }
        // The reload runs for every shown result, NoFiles and UsbNotDetected included, and it does
        // not wait for the dismiss delay.
        activity.loadAdvertisements("usb_sync")
    }.onFailure { throwable ->
        CoreLogger.e("AdMainActivity", "U 盘广告导入失败", throwable)
        // A message derived from the exception takes precedence; the generic failure text is used
        // only when requestFailureTextOrNull returns null.
        activity.setSyncState(
            AdFileSyncUiState(
                message = requestFailureTextOrNull(throwable)
                    ?: CoreText.Resource(R.string.ad_advertising_file_synchronization_failed, emptyList()),
            )
        )
        activity.usbResultDismissJob = activity.lifecycleScope.launch {
            delay(10_000L)
            activity.setSyncState(null)
        }
    }
}


// How long the sync result stays on screen before it is cleared.
private fun AdFileSyncResult.dismissDelay(): Long {
    // Unlisted results get 10 s. In practice that is only Success, because PermissionRequired
    // returns before this is called.
    return when (this) {
        AdFileSyncResult.NotAssigned -> 3_000L
        AdFileSyncResult.NoFiles,
        AdFileSyncResult.UsbNotDetected -> 5_000L

        else -> 10_000L
    }
}
