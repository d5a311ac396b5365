/*
 * Points the app at a local ShopBackendStub for shop 7's device POS-1, and tears that setup down
 * again. The network config starts with no token. Its refresh provider asks the stub's device
 * activation endpoint for an access token and keeps it for later requests.
 */
package com.selvero.xyxpos.core.data.realdata

import android.app.Application
import backend.ShopBackendStub
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreNetworkConfig
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread

/** A fresh database and shop 7's device POS-1 bound to [backend], its token renewed by activation. */
internal fun bindShopToBackend(app: Application, backend: ShopBackendStub) {
    // The previous database is forgotten so init opens a new one for this test.
    forgetOpenedDatabase()
    onBackgroundThread { CoreDatabaseManager.init(app) }
    ShopInfoManager.boundShopIdProvider = { 7L }
    backend.bindDevice("POS-1", 7L, "Counter")
    // The token starts as null, so requests send no token until the first refresh stores one.
    var token: String? = null
    // The override is set before defaultBaseUrl() is read, so the config points at the stub.
    PosNetworkConfig.baseUrlOverride = backend.baseUrl()
    CoreNetwork.defaultConfig = CoreNetworkConfig(
        defaultBaseUrl = PosNetworkConfig.defaultBaseUrl(),
        accessTokenProvider = { token },
        tokenRefreshProvider = {
            CoreNetwork.createService(BaseApiService::class.java).checkDeviceActiveStatus("POS-1")
                .blockingFirst().getString("access_token").also { token = it }
        },
    )
    // Cached Retrofit instances built under the old config are dropped so services are rebuilt
    // against the stub.
    CoreNetwork.retrofitCache.clear()
}

/** Undoes [bindShopToBackend] and stops [backend]. */
internal fun unbindShopFromBackend(backend: ShopBackendStub) {
    ShopInfoManager.boundShopIdProvider = null
    PosNetworkConfig.baseUrlOverride = null
    // A fresh CoreNetworkConfig drops the stub URL and both token providers.
    CoreNetwork.defaultConfig = CoreNetworkConfig()
    // The cache is cleared again so no later service keeps calling the closed stub.
    CoreNetwork.retrofitCache.clear()
    backend.close()
    forgetOpenedDatabase()
}
