package com.selvero.xyxpos.core.speech

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Plays speech requests one after another. Each entry carries the queue generation it was queued
 * under; raising [generation] makes every queued entry stale, so it is skipped.
 */
class SerialSpeechQueue(
    scope: CoroutineScope,
    private val play: suspend (request: AruzeSpeechManager.SpeechRequest, isCurrent: () -> Boolean) -> Unit,
) {
    val generation = AtomicLong()
    val channel = Channel<`SerialSpeechQueue$Entry`>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (entry in channel) {
                val current = { entry.generation == generation.get() }
                if (current()) {
                    play(entry.value, current)
                }
            }
        }
    }

    fun enqueue(request: AruzeSpeechManager.SpeechRequest) {
        channel.trySend(`SerialSpeechQueue$Entry`(request, generation.get()))
    }
}
