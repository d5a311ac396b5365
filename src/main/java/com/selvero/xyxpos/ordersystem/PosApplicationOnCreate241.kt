/*
 * Runs PosApplication's background speech initialisation as a coroutine body; the completion and
 * classId arguments are ignored.
 */
package com.selvero.xyxpos.ordersystem

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Initialises speech in the background, after the first frame. */
internal class PosApplicationOnCreate241(
    private val application: PosApplication,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        application.initSpeechInBackground()
    }
}
