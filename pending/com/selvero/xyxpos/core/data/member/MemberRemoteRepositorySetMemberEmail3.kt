/*
 * Binds or updates a member's email by sending memberId, the trimmed email and the trimmed code as
 * a JSON map, then checks the boolean reply. A shop token captured before the request is passed to
 * requireUnchanged once the reply text is read. Only when the server reports true does it
 * invalidate the cached profile, notify local listeners and start a background release of the
 * payment session, in that order.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemberRemoteRepositorySetMemberEmail3(
    private val email: String,
    private val memberId: Long,
    private val code: String
) {
    /**
     * 绑定会员邮箱，或更新已绑定的邮箱。
     *
     * 这里返回 true 后，会清理当前会员详情缓存并发出会员资料变更事件。
     */
    suspend fun setMemberEmail(scope: CoroutineScope): Boolean {
        val token = ShopDataScope.captureToken()
        val normalizedEmail = email.trim()
        val body = CoreRequestBodyFactory.jsonMap(
            "memberId" to memberId,
            "email" to normalizedEmail,
            "code" to code.trim()
        )
        val responseBody = MemberRemoteRepository.apiService.setMemberEmail(body).blockingGetNetwork()
        val responseText = responseBody.string()
        ShopDataScope.requireUnchanged(token)
        val changed = MemberRemoteRepository.requireMemberBooleanSuccess(
            responseText = responseText,
            tag = "setMemberEmail",
            detail = "memberId=$memberId email=$normalizedEmail"
        )
        // A false reply returns early and leaves the cache, the change event and the payment
        // session untouched.
        if (!changed) {
            return false
        }

        MemberRemoteRepository.invalidateProfile(token, memberId)
        MemberDataChangeSync.notifyLocal(
            memberId = memberId,
            shopId = token
        )
        // The release runs on the sync scope rather than the caller's scope, so this method
        // returns without waiting for it.
        MemberDataChangeSync.scope.launch {
            OrderUtil.releasePaymentSessionIfOwned(
                sessionShopId = token,
                memberId = memberId
            )
        }
        return changed
    }
}
