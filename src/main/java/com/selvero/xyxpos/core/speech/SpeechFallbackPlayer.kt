/*
 * Plays speech with a cloud engine first and then an offline one, and turns any failure except
 * cancellation into false after logging it. play checks shouldContinue before each engine and
 * returns true once an engine's block reports success.
 */
package com.selvero.xyxpos.core.speech

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal object SpeechFallbackPlayer {

    suspend fun attempt(engine: String, text: String, block: suspend () -> Boolean): Boolean {
        return try {
            block()
        } catch (error: CancellationException) {
            // This is rethrown so coroutine cancellation propagates instead of counting as a
            // failed engine.
            throw error
        } catch (error: Throwable) {
            CoreLogger.e("AruzeSpeech", "speech playback failed engine=$engine text=$text", error)
            false
        }
    }

    // Tries the cloud engine first when requested, then falls back to the offline system engine.
    suspend fun play(
        text: String,
        attemptCloud: Boolean,
        shouldContinue: () -> Boolean,
        cloudPlayback: suspend () -> Boolean,
        offlinePlayback: suspend () -> Boolean,
    ): Boolean {
        if (!shouldContinue()) {
            return false
        }
        if (attemptCloud && attempt("azure", text, cloudPlayback)) {
            return true
        }
        // This is checked again because the caller may have stopped wanting speech while the cloud
        // attempt ran.
        if (!shouldContinue()) {
            return false
        }
        CoreLogger.i("AruzeSpeech", "speech using system offline fallback attemptCloud=$attemptCloud text=$text")
        return attempt("system-offline", text, offlinePlayback)
    }

}
