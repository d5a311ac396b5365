/*
 * Records in a page's flow trace when its content has actually been drawn. The composable launches
 * an effect keyed on enabled. The helper then emits a wait event, suspends until the view's next
 * draw, sets a remembered flag and emits a drawn event plus a debug log line. The flag keeps
 * restarts of the effect within the same composition from tracing twice. Without a CoreFlowTrace,
 * only the log line is written.
 */
package com.selvero.xyxpos.core.base

import android.os.SystemClock
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

/**
 * Once [enabled], waits for the next drawn frame of this view and traces it under the page's
 * flow trace as [traceName]; each composition traces at most once.
 */
@Composable
fun ContentDrawTrace(enabled: Boolean, traceName: String) {
    val view = LocalView.current
    val trace = LocalFlowTrace.current as? CoreFlowTrace
    val contentReady = remember { mutableStateOf(false) }
    CoreLaunchedEffect(enabled, "setting") {
        refreshLoadingState(trace, traceName, contentReady, view, enabled)
    }
}

private suspend fun refreshLoadingState(
    trace: CoreFlowTrace?,
    traceId: String,
    contentReadyState: MutableState<Boolean>,
    anchorView: View,
    allowAsyncCacheRefresh: Boolean
) {
    if (!allowAsyncCacheRefresh || contentReadyState.value) return
    trace?.event("setting.content_ready_wait_draw", traceId)
    HandlerCompat.awaitNextDraw(anchorView)
    // The flag is set only after the draw, so an effect cancelled while waiting leaves it false
    // and can trace again.
    contentReadyState.value = true
    trace?.event("setting.content_drawn", traceId)
    CoreLogger.d("SettingActivity", "setting_content_drawn $traceId elapsedRealtimeMs=${SystemClock.elapsedRealtime()}")
}
