package com.selvero.xyxpos.core.speech

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Speech output of the app: requests are queued in [playbackQueue] and spoken one at a time by the
 * system text-to-speech engine ([systemTts]).
 */
object AruzeSpeechManager {
    @Volatile
    var appContext: Context? = null

    /** Reads the local device type when speech needs it. */
    @Volatile
    var deviceTypeProvider: Function0<Any?>? = null

    @Volatile
    var initialized = false

    /** Raised on a language switch so playback started before it stops. */
    val playbackGeneration = AtomicLong()

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("AruzeSpeech"))

    val systemTts = SystemTtsSpeechPlayer()

    val playbackQueue = SerialSpeechQueue(scope) { request, isCurrent -> play(request, isCurrent) }

    /**
     * One queued announcement: each of [texts] is spoken in [language] while [isValid] and
     * [isCurrent] hold.
     */
    data class SpeechRequest(
        val texts: List<String>,
        val scopeToken: ShopDataScopeToken,
        val type: SpeechPromptType,
        val language: AppLanguage,
        val isValid: () -> Boolean,
        val isCurrent: () -> Boolean,
    )

    fun init(context: Context) {
        appContext = context.applicationContext
        initialized = true
    }

    /**
     * Whether prompts of [type] may be spoken. Order-reception prompts follow the shop's business
     * setting; the other types are switched by their own configurations.
     */
    fun promptEnabled(type: SpeechPromptType): Boolean {
        if (type != SpeechPromptType.ORDER_RECEPTION) return true
        val context = appContext ?: return false
        val shopId = ShopDataScope.captureTokenOrNull()?.shopId ?: return false
        return context.getSharedPreferences("setting_business_preferences_$shopId", Context.MODE_PRIVATE)
            .getBoolean("order_voice_prompt_enabled", true)
    }

    /**
     * Queues a dining-queue call in [language] for the shop of [scopeToken]; it is spoken only while
     * that shop is current and [isCurrent] holds.
     */
    fun speakDiningQueue(text: String, language: AppLanguage, scopeToken: ShopDataScopeToken, isCurrent: () -> Boolean) {
        val context = appContext ?: return
        if (!promptEnabled(SpeechPromptType.DINING_QUEUE)) return
        if (!initialized) init(context)
        playbackQueue.enqueue(
            SpeechRequest(
                listOf(text),
                scopeToken,
                SpeechPromptType.DINING_QUEUE,
                language,
                { true },
                { ShopDataScope.captureTokenOrNull() == scopeToken && isCurrent() },
            )
        )
    }

    /** Whether the system engine should go on speaking [text] of [request]. */
    fun onSystemSpeechDone(text: String, request: SpeechRequest, utteranceId: String, context: Context): Boolean =
        text.isNotBlank() && request.isValid() && request.isCurrent()

    private suspend fun play(request: SpeechRequest, queueCurrent: () -> Boolean) {
        val context = appContext ?: return
        val generation = playbackGeneration.get()
        val shouldContinue = {
            queueCurrent() && generation == playbackGeneration.get() && request.isValid() && request.isCurrent()
        }
        for (text in request.texts) {
            val spoken = SpeechFallbackPlayer.play(
                text,
                false,
                shouldContinue,
                { false },
                { systemTts.speak(context, request.language, text) { shouldContinue() } },
            )
            if (!spoken) {
                CoreLogger.w("AruzeSpeech", "speech stopped type=${request.type} text=$text")
                break
            }
        }
    }
}
