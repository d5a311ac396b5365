package com.selvero.xyxpos.core.app

import android.content.Context
import android.content.pm.ApplicationInfo
import com.alibaba.fastjson.parser.ParserConfig
import com.selvero.xyxpos.ad.bean.`AdFileConfig$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreNetworkConfig
import com.selvero.xyxpos.core.network.CoreNetworkHeaderInterceptor
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigStore
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.PosApplicationLambda0
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object CoreApplicationInitializer {
    /**
     * SupervisorJob keeps one failing startup task from cancelling its siblings; this scope runs
     * blocking work on the IO dispatcher.
     */
    @JvmField
    val startupIoScope: CoroutineScope =
        `AdFileConfig$$ExternalSyntheticOutline0`.m("CoreApplicationInitializer", SupervisorJob() + Dispatchers.IO)

    /**
     * Main.immediate runs work at once when already on the main thread, without redispatching.
     */
    @JvmField
    val startupMainScope: CoroutineScope =
        `AdFileConfig$$ExternalSyntheticOutline0`.m("CoreApplicationInitializer", SupervisorJob() + Dispatchers.Main.immediate)

    /** Reads the bound shop of the stored device binding into memory, once. */
    @JvmStatic
    fun initShopScope(context: Context) {
        DeviceBindingStore.initializeBoundShopIdSnapshot(context)
    }

    /**
     * Sets up the backend client alone: base URL (the saved environment first), build headers,
     * the bound shop's header, the stored access token and its renewal.
     */
    @JvmStatic
    fun initNetworkOnly(context: Context, currentShopIdProvider: () -> Long?) {
        val appContext = context.applicationContext
        CoreHttpEnvConfigStore.apply(appContext)
        val networkConfig = CoreNetworkConfig(
            defaultBaseUrl = PosNetworkConfig.defaultBaseUrl(),
            commonHeaders = mapOf("App-Env" to "PROD", "App-Country" to "OUV"),
            dynamicHeadersProvider = {
                currentShopIdProvider()?.let { mapOf("shopId" to it.toString()) }.orEmpty()
            },
            enforceTrustedShopContext = true,
            accessTokenProvider = { CoreAccessTokenStore.getAccessToken(appContext) },
            tokenRefreshProvider = { PosApplicationLambda0(appContext as PosApplication, 8).invoke() as String? },
            interceptors = listOf(CoreNetworkHeaderInterceptor()),
        )
        // The debuggable flag is taken from the installed application info, not a build constant.
        CoreNetwork.isDebuggableApp = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Fastjson safe mode is on before any client is configured, so autoType names are refused.
        ParserConfig.global.isSafeMode = true
        // Retrofit needs a base URL ending in "/".
        val secureBaseUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(networkConfig.defaultBaseUrl, true)
        CoreNetwork.defaultConfig = networkConfig.copy(
            defaultBaseUrl = if (!secureBaseUrl.endsWith("/")) "$secureBaseUrl/" else secureBaseUrl,
        )
        // No Retrofit built with an earlier configuration is reused.
        CoreNetwork.retrofitCache.clear()
        CoreLogger.network(
            "CoreNetwork",
            "network initialized baseUrl=${CoreNetwork.defaultConfig.defaultBaseUrl} package=${appContext.packageName}",
        )
    }
}
