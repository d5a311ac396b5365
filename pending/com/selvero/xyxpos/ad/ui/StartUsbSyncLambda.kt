package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.data.AdFileSyncResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.ShopSettingsOrigin
import com.selvero.xyxpos.sync.order.TableClearSettingsSync
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class StartUsbSyncLambda {


    suspend fun syncUsbAdvertising(
        activity: AdMainActivity,
        promptForPermission: Boolean
    ) {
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
            // Cancellation is rethrown so it stops the coroutine instead of being recorded and
            // shown as a failed sync.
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

                AdFileSyncResult.PermissionRequired -> null

                is AdFileSyncResult.Success -> AdFileSyncUiState(
                    message = CoreText.Resource(R.string.ad_advertising_file_synchronization_completed, emptyList()),
                    detail = CoreText.Resource(
                        R.string.ad_total_files_new_updated_format,
                        listOf(result.total, result.copied)
                    ),
                )
            }
            // No state to show: the USB storage could not be read without permission.
            if (state == null) {
                activity.setSyncState(null)
                // When prompting, the permission prompt is shown. Otherwise
                // startupUsbSyncTriggered is reset to false.
                if (promptForPermission) {
                    activity.showUsbStoragePermissionPrompt = true
                } else {
                    activity.startupUsbSyncTriggered = false
                }
                return@onSuccess
            }

            // The delay depends on the result. For example, NotAssigned clears after 3 s and
            // Success after 10 s.
            val dismissDelay = result.dismissDelay()
            activity.setSyncState(state)
            // The job is kept in usbResultDismissJob and runs in lifecycleScope, so it stops with
            // the activity's lifecycle.
            activity.usbResultDismissJob = activity.lifecycleScope.launch {
                delay(dismissDelay)
                activity.setSyncState(null)
            }
            // Advertisements are reloaded after every result that has a state to show, not only
            // after Success.
            activity.loadAdvertisements("usb_sync")
        }.onFailure { throwable ->
            CoreLogger.e("AdMainActivity", "U 盘广告导入失败", throwable)
            activity.setSyncState(
                AdFileSyncUiState(
                    message = throwable.requestFailureTextOrNull()
                        ?: CoreText.Resource(R.string.ad_advertising_file_synchronization_failed, emptyList()),
                )
            )
            activity.usbResultDismissJob = activity.lifecycleScope.launch {
                // A failure stays on screen for 10 s, the same as Success.
                delay(10_000L)
                activity.setSyncState(null)
            }
        }
    }


    // How long the sync result stays on screen before it is cleared.
    private fun AdFileSyncResult.dismissDelay(): Long {
        return when (this) {
            AdFileSyncResult.NotAssigned -> 3_000L
            AdFileSyncResult.NoFiles,
            AdFileSyncResult.UsbNotDetected -> 5_000L

            else -> 10_000L
        }
    }


    private suspend fun blinkUsbIndicator(
        usbIndicatorIndex: MutableIntState,
        desktopSlots: MutableState<Int>,
        promptForPermission: Boolean
    ) {
        // Without a permission prompt the indicator is set to slot 0 and does not blink.
        if (!promptForPermission) {
            usbIndicatorIndex.intValue = 0
            return
        }
        delay(5_000L)
        // This loop ends only when the coroutine is cancelled, at one of its delays.
        while (true) {
            // A floor of 1 avoids modulo by zero when there are no slots.
            val slotCount = desktopSlots.value.coerceAtLeast(1)
            // The index is clamped before advancing, so a stale index still wraps. For example,
            // with 3 slots index 7 becomes 2, then (2+1)%3 = 0.
            usbIndicatorIndex.intValue = (usbIndicatorIndex.intValue.coerceAtMost(slotCount - 1) + 1) % slotCount
            delay(5_000L)
        }
    }


    private suspend fun loadUsbAdFiles(
        promptForPermission: Boolean,
        state: MutableState<List<AdViewItem>>
    ) {
        if (promptForPermission) return
        val result = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    listUsbAdFiles()
                }
            )
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
        // On failure the current list is kept unchanged.
        result.onSuccess { items ->
            state.value = items
        }
    }


    private suspend fun saveTableClearSettings(
        context: ShopSettingsOrigin,
        parsedPayload: BusinessMessage,
        promptForPermission: Boolean
    ): Any? {
        // Settings are accepted only from a known peer whose sn equals sourceSn and whose type is
        // POS. Otherwise check throws IllegalStateException.
        val hasRegisteredPos = context.request.manager.getKnownPeers().any { peer ->
            peer.profile.sn == parsedPayload.sourceSn && peer.profile.deviceType == SyncDeviceType.POS
        }
        check(hasRegisteredPos) { "会员交班设置来源不是已注册 POS" }
        // This throws IllegalArgumentException if the service's applicationContext is not set.
        val applicationContext = requireNotNull(OrderSyncTaskService.applicationContext)
        return TableClearSettingsSync.save(context, applicationContext) { promptForPermission }
    }

}
