/*
 * Fetches one member's profile and balance at the same time for the shop that is current at the
 * start. After each await, it checks that the shop has not changed before using the result. The
 * profile is cached for that shop and member. Balance fields are laid over it only when the
 * balance record's id matches the member.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.requireSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private class FetchMemberByIdLambda(
    private val memberId: Long,
) : suspend CoroutineScope.() -> MemUserEntity? {
    override suspend fun invoke(scope: CoroutineScope): MemUserEntity? {
        val requestShopToken = ShopDataScope.captureToken()
        val requestShopId = requestShopToken.shopId
        val profileRequest = scope.async { MemberRemoteRepository.fetchMemberRemoteResponse(memberId) }
        val balanceRequest = scope.async { MemberRemoteRepository.fetchMemberBalanceOrNull(memberId) }
        val profileResponse = profileRequest.await()
        // Checked after each await, so a response that arrives after a shop switch is never cached
        // or returned.
        ShopDataScope.requireUnchanged(requestShopToken)
        val payload = requireSuccess(profileResponse).body
        val user = MemberRemoteRepository.findMemberObject(payload)?.let {
            MemberRemoteRepository.toMemUserEntity(it, requestShopId)
        }
        val balance = balanceRequest.await()
        ShopDataScope.requireUnchanged(requestShopToken)
        if (user == null) return null
        // The cached entry is the profile without the balance overlay applied below.
        MemberRemoteRepository.memberProfileRequests.put(requestShopId, memberId, user)
        if (balance == null || balance.id != user.id) return user
        // Example: money 10 and presented 5 give a total of 15; if either is null, the profile's
        // total is kept.
        val total = if (balance.money != null && balance.presented != null) balance.money.add(balance.presented) else user.totalAmount
        return user.copy(
            totalAmount = total,
            balance = balance.money ?: user.balance,
            giftBalance = balance.presented ?: user.giftBalance,
            points = balance.points ?: user.points,
        )
    }
}
