/*
 * Three suspend helpers for the USB ad screen each work only on the Compose states and objects
 * passed in, and share no state. The promptForPermission flag steers the first two. When it is
 * set, the indicator helper cycles an index across desktop slots every five seconds and the file
 * listing is skipped. When it is clear, the index rests at 0 and USB ad files are listed on the IO
 * dispatcher into state. The third helper saves table-clear settings only after confirming the
 * message came from a known POS peer.
 */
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


    private suspend fun blinkUsbIndicator(
        usbIndicatorIndex: MutableIntState,
        desktopSlots: MutableState<Int>,
        promptForPermission: Boolean
    ) {
        // Without a prompt the function returns at once; otherwise the loop below runs until its
        // coroutine is cancelled.
        if (!promptForPermission) {
            usbIndicatorIndex.intValue = 0
            return
        }
        delay(5_000L)
        while (true) {
            // The floor of 1 keeps the modulo below from dividing by zero when no slots are
            // reported.
            val slotCount = desktopSlots.value.coerceAtLeast(1)
            // Clamping first keeps a shrunken slot count from leaving the index out of range. With
            // 3 slots, index 1 becomes 2, index 2 wraps to 0, and a stale 7 is clamped to 2 and
            // also wraps to 0.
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
            // Cancellation is rethrown so it still propagates instead of being logged as a listing
            // failure.
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
        // On failure the state keeps its previous list.
        result.onSuccess { items ->
            state.value = items
        }.onFailure { throwable ->
            CoreLogger.e("StartUsbSyncLambda", "Failed to list USB ad files", throwable)
        }
    }


    private suspend fun saveTableClearSettings(
        context: ShopSettingsOrigin,
        parsedPayload: BusinessMessage,
        promptForPermission: Boolean
    ): Any? {
        // Both the serial number and the POS device type must match one known peer; otherwise
        // check throws IllegalStateException and nothing is saved.
        val hasRegisteredPos = context.request.manager.getKnownPeers().any { peer ->
            peer.profile.sn == parsedPayload.sourceSn && peer.profile.deviceType == SyncDeviceType.POS
        }
        check(hasRegisteredPos) { "会员交班设置来源不是已注册 POS" }
        val applicationContext = requireNotNull(OrderSyncTaskService.applicationContext)
        return TableClearSettingsSync.save(context, applicationContext) { promptForPermission }
    }

}
