package com.selvero.xyxpos.core.update

import android.app.Application
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The two coroutine bodies the update monitor launches at start: 0 registers the time-tick trigger
 * (after host recovery is set up), any other id runs the update trigger pipeline.
 */
internal class CoreAppUpdateMonitorStart5(
    private val application: Application,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> application.registerTimeTickReceiver()
            else -> application.runTriggerPipeline()
        }
    }
}
