package com.selvero.xyxpos.core.ui.effect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * LaunchedEffect keyed on [keys] whose failure is logged instead of crashing the screen.
 * Cancellation (a key change or leaving the composition) passes through.
 */
@Composable
fun CoreLaunchedEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
    LaunchedEffect(*keys) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("CoreLaunchedEffect", "effect failed: ${e.javaClass.simpleName}", e)
        }
    }
}
