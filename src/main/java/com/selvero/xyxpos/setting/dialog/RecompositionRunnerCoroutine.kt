/*
 * Applies the chosen background through AppBackgroundStore and shows the result as a prominent
 * notice, closing the dialog only on success. The caller passes in its Compose states: the
 * selected path, which becomes a File or null, and the built-in preset. The applying flag is
 * cleared on every exit path, so the caller's controls come back after both success and failure.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.background.BackgroundImageTooLargeException
import com.selvero.xyxpos.core.ui.background.InvalidBackgroundImageException
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The home background dialog's apply step; the first commit kept it in
 * androidx.compose.runtime.RecompositionRunnerCoroutine.
 */
internal class RecompositionRunnerCoroutine {
    /**
     * 应用背景桌面并处理结果提示。
     */
    internal suspend fun applyBackgroundImage(
        selectedSource: MutableState<String?>,
        selectedBuiltInPreset: MutableState<AppBackgroundPreset?>,
        applying: MutableState<Boolean>,
        context: Context,
        dismiss: () -> Unit
    ) {
        try {
            val source = selectedSource.value?.let(::File)
            AppBackgroundStore.apply(context, source, selectedBuiltInPreset.value)
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.setting_background_applied))
            dismiss()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than reported, so a cancelled coroutine stops
            // quietly instead of being caught by the general handler below.
            throw cancelled
        } catch (e: Exception) {
            CoreLogger.e("AppBackground", "应用背景失败 source=${selectedSource.value}", e)
            // Two store exceptions get their own message, and any other exception falls back to
            // the general failure text.
            val messageRes = when (e) {
                is BackgroundImageTooLargeException -> R.string.setting_background_too_large
                is InvalidBackgroundImageException -> R.string.setting_background_invalid
                else -> R.string.setting_background_failed
            }
            CoreProminentNoticeManager.showError(context.getString(messageRes))
        } finally {
            applying.value = false
        }
    }
}
