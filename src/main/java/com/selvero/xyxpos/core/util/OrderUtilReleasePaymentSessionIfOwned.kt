/*
 * Connects member and payment-session events to the order sync layer. It releases a payment
 * session, broadcasts a member profile change as a JSON business message, and fetches a member's
 * record as text. Both member calls first confirm that the shop data scope token is still current.
 */
package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * The reason comes before orderId here but after it in the bridge call.
 */
internal suspend fun releasePaymentSession(reason: String, orderId: Long, token: ShopDataScopeToken) =
    OrderSyncBridge.releasePaymentSession(orderId, reason, token)


internal suspend fun notifyMemberDataChanged(
    scope: CoroutineScope,
    token: ShopDataScopeToken,
    memberId: Long
) {
    // A stale token or a dispatch error is logged rather than thrown, but cancellation is rethrown
    // so the coroutine still stops.
    runCatching {
        ShopDataScope.requireUnchanged(token)
        OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.MEMBER_PROFILE_CHANGED,
            payload = JSONObject().apply {
                put("shopId", token.shopId)
                put("memberId", memberId)
            }.toJSONString(),
            shopId = token.shopId,
            scopeToken = token
        )
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.e(
            "MemberDataChange",
            "会员资料通知失败 token=$token memberId=$memberId",
            throwable
        )
    }
}

internal suspend fun fetchMemberInfo(
    scope: CoroutineScope,
    token: ShopDataScopeToken,
    memberId: Long
): String {
    // Checks for cancellation and token freshness before spending a network request.
    scope.ensureActive()
    ShopDataScope.requireUnchanged(token)
    return MemberRemoteRepository.apiService.getMemberById(memberId).awaitNetworkText()
}
