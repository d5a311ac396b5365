package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoApplyResult
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.requireSuccess

/**
 * Fetches the member promotions (data: [...]) and stores them as the promotion settings of
 * [token]'s shop; the scope is checked before and after the blocking call.
 */
internal fun refreshPromotions(apiService: MemberApiService, token: ShopDataScopeToken): ShopInfoApplyResult {
    ShopDataScope.requireUnchanged(token)
    val raw = apiService.getPromotionList().blockingGetNetwork().use { it.string() }
    ShopDataScope.requireUnchanged(token)
    return ShopInfoManager.applyPromotionSnapshot(requireSuccess(raw).body.getJSONArray("data"), token)
}
