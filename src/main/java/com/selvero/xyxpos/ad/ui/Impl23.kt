package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow

/** Flow collection of the ad home where one failing element does not end the collection. */
internal object Impl23 {
    suspend fun <T> collectIsolated(flow: Flow<T>, action: suspend (T) -> Unit) {
        flow.collect { value ->
            try {
                action(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                CoreLogger.e("AdMainActivity", "isolated collector failed value=$value", e)
            }
        }
    }
}
