package com.selvero.xyxpos.core.pickup

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.speech.SpeechPromptType
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

object PickupLocalSettings {
    @Volatile
    var voice: PickupScreenConfig = PickupScreenConfig()

    /**
     * The file name includes a hash of the default base URL, so each backend keeps its own pickup
     * settings.
     */
    fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "pickup_local_${CoreNetwork.defaultConfig.defaultBaseUrl.hashCode()}",
            Context.MODE_PRIVATE
        )

    /**
     * The KDS and the front screen store separate voice entries per shop, e.g. "kdsVoice:42" and
     * "voice:42".
     */
    fun voiceKey(shopId: Long, kdsVoice: Boolean): String =
        if (kdsVoice) "kdsVoice:$shopId" else "voice:$shopId"

    suspend fun saveKds(context: Context, config: PickupKdsPreferences) {
        withContext(Dispatchers.IO) {
            saveKdsSettings(context, config)
        }
    }

    suspend fun saveVoice(
        context: Context,
        config: PickupScreenConfig,
        token: ShopDataScopeToken = ShopDataScope.captureToken()
    ) {
        withContext(Dispatchers.IO) {
            saveVoiceConfig(context, config, token)
        }
    }

    fun speak(
        context: Context,
        call: PickupCall,
        config: PickupScreenConfig,
        shopConfigUnchanged: () -> Boolean
    ) {
        val type = SpeechPromptType.PICKUP
        // Nothing is spoken when no shop scope is current.
        val scope = ShopDataScope.captureTokenOrNull() ?: return
        if (!config.voice ||
            !PickupPolicy.canPlay(call, scope.shopId, System.currentTimeMillis())) return
        val language = AppLanguage.entries.firstOrNull { it.name == config.language } ?: return
        val displayNumber = Preconditions.getDisplayNumber(call)
        // Render the message in the configured language rather than the app's current one.
        val localized = Configuration(context.resources.configuration)
        // Locale.ROOT sits after the configured locale as the fallback; a language without a
        // locale throws here.
        localized.setLocales(LocaleList(requireNotNull(language.locale), Locale.ROOT))
        val text = context.createConfigurationContext(localized)
            .getString(R.string.pickup_call_message, displayNumber)
        // Playback may happen later from the queue, so both checks are lambdas that the queue can
        // re-evaluate before speaking.
        val callStillValid = {
            PickupPolicy.canPlay(call, scope.shopId, System.currentTimeMillis())
        }
        val shopStillCurrent = {
            ShopDataScope.captureTokenOrNull() == scope && shopConfigUnchanged()
        }
        // Repeats are clamped to 0..10, so 25 plays ten times and 0 plays nothing.
        val times = call.times.coerceIn(0, 10)
        if (times == 0 || !callStillValid() || !shopStillCurrent() ||
            !AruzeSpeechManager.promptEnabled(type)) return
        val appContext = AruzeSpeechManager.appContext ?: return
        // The speech manager is initialized on first use, before anything is enqueued.
        if (!AruzeSpeechManager.initialized) AruzeSpeechManager.init(appContext)
        AruzeSpeechManager.playbackQueue.enqueue(
            AruzeSpeechManager.SpeechRequest(
                List(times) { text },
                scope,
                type,
                language,
                callStillValid,
                shopStillCurrent
            )
        )
    }
}
