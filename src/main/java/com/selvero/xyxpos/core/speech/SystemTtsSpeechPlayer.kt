/*
 * Speaks text aloud through the Android system text-to-speech engine, one request at a time. speak
 * holds a mutex, reuses or creates a Session through obtain, waits for engine initialization, and
 * picks a voice for the requested locale or falls back to US English. It then speaks the text
 * chunk by chunk, suspending on each chunk's deferred until the session's progress listener
 * completes it. A generation counter, captured at the start and rechecked between steps, lets
 * playback stop early. Sessions are swapped under a lock, and discard shuts the engine down.
 */
package com.selvero.xyxpos.core.speech

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

private const val TtsLogTag = "AruzeSpeech"
private const val TtsInitializeTimeoutMs = 5_000L
/**
 * Upper bound per chunk; the engine's own limit applies if smaller, so with an engine limit of
 * 4000 each chunk stays at 256.
 */
private const val SystemTtsMaxChunkLength = 256
/**
 * Per-chunk wait for the completion callback, two minutes.
 */
private const val SystemTtsCompletionTimeoutMs = 120_000L

class SystemTtsSpeechPlayer {
    /**
     * Makes obtain's generation check plus assignment and discard's identity check plus clearing
     * atomic with respect to each other.
     */
    private val lock = Any()
    /**
     * Serializes speak calls so only one playback drives the engine at a time.
     */
    internal val playback = Mutex()
    /**
     * speak captures this value at its start; once the live value differs, every later valid check
     * fails and playback returns false.
     */
    internal val generation = AtomicLong()

    @Volatile
    internal var session: Session? = null

    suspend fun speak(context: Context, language: AppLanguage, text: String, isCurrent: () -> Boolean): Boolean =
        coroutineScope {
        playback.withLock {
            val generation = generation.get()
            // True only while the generation is unchanged and the caller's predicate still holds.
            fun valid(current: () -> Boolean) = generation == this@SystemTtsSpeechPlayer.generation.get() && current()
            if (!valid(isCurrent)) return@withLock false
            val session = obtain(context, generation) ?: return@withLock false
            val textToSpeech = session.engine
            try {
                // A timeout yields null, which is not SUCCESS, so a slow initialization is treated
                // as failure and the session is thrown away.
                val status = withTimeoutOrNull(TtsInitializeTimeoutMs) { session.ready.await() }
                if (status != TextToSpeech.SUCCESS) {
                    CoreLogger.w(TtsLogTag, "system tts initialization failed status=$status language=$language text=$text")
                    discard(session)
                    return@withLock false
                }
                if (!valid(isCurrent)) return@withLock false
                val locale = language.locale()
                val availableVoices = textToSpeech.voices.orEmpty()
                val offlineVoice = availableVoices.selectLanguage(locale)
                    ?: availableVoices.selectLanguage(Locale.US)
                // A missing voice returns false but keeps the session for later calls.
                if (offlineVoice == null || textToSpeech.setVoice(offlineVoice) != TextToSpeech.SUCCESS) {
                    CoreLogger.w(TtsLogTag, "system tts offline voice unavailable locale=$locale voices=$availableVoices text=$text")
                    return@withLock false
                }
                CoreLogger.i(TtsLogTag, "system tts selected offline voice=$offlineVoice requestedLocale=$locale text=$text")
                val maxLength = minOf(SystemTtsMaxChunkLength, TextToSpeech.getMaxSpeechInputLength())
                val pending = chunks(maxLength, text)
                pending.forEach { chunk ->
                    currentCoroutineContext().ensureActive()
                    if (!valid(isCurrent)) return@withLock false
                    val id = UUID.randomUUID().toString()
                    val result = CompletableDeferred<Boolean>()
                    // Registered before speak so a callback that arrives quickly still finds its
                    // deferred.
                    session.pending[id] = result
                    var completed = false
                    try {
                        // Ask the engine for on-device synthesis only.
                        val params = Bundle().apply { putString("embeddedTts", "true") }
                        // QUEUE_FLUSH drops anything still queued on the engine before this chunk.
                        val enqueued = textToSpeech.speak(chunk, TextToSpeech.QUEUE_FLUSH, params, id)
                        if (enqueued != TextToSpeech.SUCCESS) {
                            CoreLogger.w(TtsLogTag, "system tts enqueue failed result=$enqueued utteranceId=$id locale=$locale text=$chunk")
                            return@withLock false
                        }
                        // Becomes true only if the listener completed the deferred with true
                        // within the timeout; a timeout gives null and so false.
                        completed = withTimeoutOrNull(SystemTtsCompletionTimeoutMs) {
                            if (valid(isCurrent)) result.await() else false
                        } == true
                        if (!completed) {
                            CoreLogger.w(TtsLogTag, "system tts playback failed or timed out utteranceId=$id locale=$locale text=$chunk")
                            return@withLock false
                        }
                    } finally {
                        // Removes the entry only if it still maps to this deferred.
                        session.pending.remove(id, result)
                        // Runs on every early exit, including cancellation; the session is
                        // discarded only while still valid, otherwise it stays for reuse.
                        if (!completed) {
                            textToSpeech.stop()
                            if (valid(isCurrent)) discard(session)
                        }
                    }
                }
                CoreLogger.i(TtsLogTag, "system tts offline playback completed locale=$locale text=$text")
                true
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                discard(session)
                throw error
            }
        }
    }

    /**
     * Clears the field only if it still holds this session, so a newer one is not dropped; the
     * engine is shut down either way.
     */
    private fun discard(session: Session) {
        synchronized(lock) {
            if (this.session === session) {
                this.session = null
            }
        }
        session.engine.shutdown()
    }

    /**
     * Returns the current engine session, creating one if needed. A newly created engine is dropped
     * when the playback generation changed while it was being set up.
     */
    private fun obtain(context: Context, generation: Long): Session? {
        // An existing session is returned without rechecking the generation.
        session?.let { return it }
        val ready = CompletableDeferred<Int>()
        val engine = TextToSpeech(context.applicationContext) { status -> ready.complete(status) }
        val created = Session(engine, ready)
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Resolves the utterance's deferred with false; unknown or null ids are ignored.
            fun fail(utteranceId: String?, errorCode: Int?) {
                CoreLogger.w(TtsLogTag, "system tts callback failed utteranceId=$utteranceId errorCode=$errorCode")
                if (utteranceId != null) {
                    created.pending[utteranceId]?.complete(false)
                }
            }

            override fun onDone(utteranceId: String?) {
                if (utteranceId != null) {
                    created.pending[utteranceId]?.complete(true)
                }
            }

            override fun onError(utteranceId: String?) {
                fail(utteranceId, null)
            }

            override fun onStart(utteranceId: String?) {}

            // Interruption, such as from stop() or a flushing speak call, counts as failure.
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                fail(utteranceId, null)
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                fail(utteranceId, errorCode)
            }
        })
        // If the generation moved on during setup, the new engine is shut down and null returned
        // instead of installing it.
        val installed = synchronized(lock) {
            if (generation != this.generation.get()) {
                false
            } else {
                session = created
                true
            }
        }
        if (!installed) {
            engine.shutdown()
            return null
        }
        return created
    }

    /**
     * Pairs an engine with its initialization status and the deferreds of utterances awaiting a
     * callback, keyed by utterance id.
     */
    internal class Session(val engine: TextToSpeech, val ready: CompletableDeferred<Int>) {
        val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    }
}
