package com.selvero.xyxpos.ordersystem

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Starts the device-bound data channel once the first frame is drawn. */
internal class PosApplicationOnCreate221(
    private val application: PosApplication,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PosApplicationOnCreate22Task.startupDataChannel(application)
    }
}
