/*
 * Loads the menu card style on the immediate main dispatcher after waiting one frame. It then sets
 * ready to true whether the load succeeds or fails. Cancellation is rethrown; any other exception
 * is logged and shown as an error notice.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyleStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * 在主线程立即调度器上读取功能卡片样式，读取结束后把 ready 置为 true。
 */
suspend fun loadMenuCardStyle(
    context: Context,
    ready: MutableState<Boolean>,
) {
    withContext(Dispatchers.Main.immediate) {
        refreshMenuCardStyle(
            context = context,
            ready = ready,
        )
    }
}

/**
 * 等待一帧后执行一次样式读取；读取失败只提示，不向外抛出。
 */
private suspend fun refreshMenuCardStyle(
    context: Context,
    ready: MutableState<Boolean>,
) {
    // This wait sits outside the try, so a cancellation here leaves ready unchanged.
    withFrameNanos {}
    try {
        AppMenuCardStyleStore.load(context = context)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        CoreLogger.e("MenuCardStyle", "读取功能卡片样式失败", error)
        CoreProminentNoticeManager.showError(context.getString(R.string.setting_menu_style_failed))
    } finally {
        // This runs in finally, so ready becomes true after a failure or a cancellation during the
        // load.
        ready.value = true
    }
}
