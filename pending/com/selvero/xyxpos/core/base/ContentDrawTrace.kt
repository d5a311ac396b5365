package com.selvero.xyxpos.core.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import com.selvero.xyxpos.ad.data.refreshLoadingState
import com.selvero.xyxpos.core.log.CoreFlowTrace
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
