package com.selvero.xyxpos.core.pickup

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda5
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

    /**
     * Runs on IO. Without a stored entry, the front screen gets defaults and the KDS derives its
     * settings from the front screen.
     */
    suspend fun loadVoice(context: Context, forKds: Boolean): PickupScreenConfig = withContext(Dispatchers.IO) {
        val scope = ShopDataScope.captureToken()
        val preferences = preferences(context)
        val value = preferences.getString(voiceKey(scope.shopId, forKds), null)
        val stored = if (value != null) {
            PickupJson.screen(value)
        } else if (forKds) {
            // The KDS falls back to the front screen's voice switch in the current app language.
            val voiceEnabled = preferences
                .getString(voiceKey(scope.shopId, false), null)
                ?.let(PickupJson::screen)
                ?.voice == true
            val language = LanguageManager.getCurrentLanguage(context).name
            PickupScreenConfig(
                language = language,
                voice = voiceEnabled
            )
        } else {
            PickupScreenConfig()
        }
        // The shared voice config is updated only if the shop scope has not changed since capture; the
        // loaded value is returned either way.
        ShopDataScope.withUnchanged(scope) {
            voice = stored
        }
        stored
    }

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

    /**
     * Stores this device's screen settings for its shop (as "screen:<shopId>:<sn>") and makes them
     * the runtime's local screen, while the shop scope of [screen] is the current one; a failed
     * write throws.
     */
    suspend fun saveScreen(context: Context, screen: PickupLocalScreen) {
        withContext(Dispatchers.IO) {
            val token = ShopDataScope.captureToken()
            ShopDataScope.withUnchanged(token, CoreFlowTraceLambda5(context, token, screen, 7))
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

    /**
     * Stores the shop's KDS pickup preferences (as "kds:<shopId>") while the shop scope is the one
     * current at the call; a failed write throws.
     */
    private fun saveKdsSettings(context: Context, config: PickupKdsPreferences) {
        val token = ShopDataScope.captureToken()
        val prefs = preferences(context)
        val json = JSON.toJSONString(config)
        ShopDataScope.withUnchanged(token, CoreFlowTraceLambda5(prefs, token, json, 6))
    }

    /**
     * Stores the KDS voice configuration of the shop of [token] and makes it the current one, while
     * that scope is unchanged; a failed write throws.
     */
    private fun saveVoiceConfig(context: Context, config: PickupScreenConfig, token: ShopDataScopeToken) {
        ShopDataScope.withUnchanged(token, CoreFlowTraceLambda5(context, token, config, 8))
    }
}
