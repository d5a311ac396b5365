package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.goods.fetchDiningQueueConfig
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.network.requireSuccess
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** The shop's dining-queue configuration on the backend. */
internal object DiningQueueRemoteSource {
    /** Loads the queue rules and every queue group of the shop of [token]. */
    suspend fun fetchConfig(token: ShopDataScopeToken): DiningQueueConfig = coroutineScope {
        val api = CoreNetwork.createService(DiningQueueConfigApi::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
        fetchDiningQueueConfig(this, api, token)
    }
}

/** The queue rules (the `queueSetting` of the shop of [token]). */
internal suspend fun DiningQueueConfigApi.awaitRules(token: ShopDataScopeToken): DiningQueueRules {
    val body = settings().awaitNetworkText()
    requireSuccess(body)
    return JSONObject(body).getJSONObject("data").decodeDiningQueueRules(token.shopId)
}
