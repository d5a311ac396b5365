package com.selvero.xyxpos.core.network.env

import android.content.Context
import com.selvero.xyxpos.core.network.PosNetworkConfig

/**
 * The backend environment saved from the debug dialog. It takes effect when the network is set up
 * at the next start ([apply]): the saved base URL becomes the base-URL setting, the saved image
 * URL goes out as the new image base.
 */
object CoreHttpEnvConfigStore {
    private const val PREFS_NAME = "core_http_env_config"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_IMAGE_URL = "image_url"
    private const val KEY_MQTT_URL = "mqtt_url"
    private const val KEY_MQTT_USERNAME = "mqtt_username"
    private const val KEY_MQTT_PASSWORD = "mqtt_password"

    /** The saved environment; fields never saved show the build's current values. */
    fun load(context: Context): CoreHttpEnvConfig {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return CoreHttpEnvConfig(
            baseUrl = prefs.getString(KEY_BASE_URL, null) ?: PosNetworkConfig.defaultBaseUrl(),
            imageUrl = prefs.getString(KEY_IMAGE_URL, null)
                ?: PosNetworkConfig.resolveDefaultImageUrl(PosNetworkConfig.normalizeBuildConfigValue("PROD")),
            mqttUrl = prefs.getString(KEY_MQTT_URL, null).orEmpty(),
            mqttUsername = prefs.getString(KEY_MQTT_USERNAME, null).orEmpty(),
            mqttPassword = prefs.getString(KEY_MQTT_PASSWORD, null).orEmpty(),
        )
    }

    /** Writes the environment at once; a failed write is a failure the dialog shows. */
    fun save(context: Context, config: CoreHttpEnvConfig): Result<Unit> {
        val committed = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, config.baseUrl)
            .putString(KEY_IMAGE_URL, config.imageUrl)
            .putString(KEY_MQTT_URL, config.mqttUrl)
            .putString(KEY_MQTT_USERNAME, config.mqttUsername)
            .putString(KEY_MQTT_PASSWORD, config.mqttPassword)
            .commit()
        return if (committed) Result.success(Unit) else Result.failure(IllegalStateException())
    }

    /** Hands a saved environment to the network settings; without one nothing changes. */
    fun apply(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }?.let { PosNetworkConfig.baseUrlOverride = it }
        prefs.getString(KEY_IMAGE_URL, null)?.takeIf { it.isNotBlank() }?.let { PosNetworkConfig.imageBaseUrlUpdates.tryEmit(it) }
    }
}
