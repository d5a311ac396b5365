/*
 * Loads the saved app background and copies it into the dialog's selection states once.
 * prepareBackgroundSelection switches to the main dispatcher and hands off to
 * loadBackgroundSelection. That function calls AppBackgroundStore.load and then reads
 * AppBackgroundStore.selection only while selectionInitialized is false, so a repeat call keeps
 * whatever the user has already picked. isSelectionReady ends up true on every path.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareBackgroundSelection(
    context: Context,
    selectionInitialized: MutableState<Boolean>,
    selectedImagePath: MutableState<String?>,
    customImagePath: MutableState<String?>,
    selectedPreset: MutableState<AppBackgroundPreset?>,
    isSelectionReady: MutableState<Boolean>
) {
    // Dispatchers.Main.immediate keeps the MutableState writes on the main thread and does not
    // redispatch when the call is already there.
    withContext(Dispatchers.Main.immediate) {
        loadBackgroundSelection(
            context = context,
            selectionInitialized = selectionInitialized,
            selectedImagePath = selectedImagePath,
            customImagePath = customImagePath,
            selectedPreset = selectedPreset,
            isSelectionReady = isSelectionReady
        )
    }
}

/**
 * 读取当前已保存的背景配置，并作为弹窗初始选择态。
 * 读取失败不阻塞用户重新选择。
 */
private suspend fun loadBackgroundSelection(
    context: Context,
    selectionInitialized: MutableState<Boolean>,
    selectedImagePath: MutableState<String?>,
    customImagePath: MutableState<String?>,
    selectedPreset: MutableState<AppBackgroundPreset?>,
    isSelectionReady: MutableState<Boolean>
) {
    try {
        AppBackgroundStore.load(context)
        if (!selectionInitialized.value) {
            val selection = AppBackgroundStore.selection.value
            selectedImagePath.value = selection.imagePath
            // The custom path starts out the same as the saved image path, and is null when the
            // saved selection has no image path.
            customImagePath.value = selectedImagePath.value
            selectedPreset.value = selection.preset
            selectionInitialized.value = true
        }
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, instead of being logged and shown as a
        // failed load.
        throw throwable
    } catch (error: Exception) {
        // On any other failure the selection states are left as they were, and
        // selectionInitialized stays false if it was not yet set, so a later call reads the
        // selection again.
        CoreLogger.e("AppBackground", "读取背景配置失败，可重新选择后保存", error)
        CoreProminentNoticeManager.showError(context.getString(R.string.setting_background_failed))
    } finally {
        // 读取失败时也需要结束加载态。
        isSelectionReady.value = true
    }
}
