package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * A private member the first commit kept in OrderTerminalStateSweep (member code the shrinker
 * merged there) that nothing calls: the member-profile load through the request store of
 * MemberRemoteRepository, whose load and fetchMemberProfileRemote that repository does not have in
 * this build. It stands here so the sweep compiles without it.
 */
internal object OrderTerminalStateSweepUncalledMembers {
    /**
     * The remote fetch is passed as the loader for the request keyed by shop and member.
     */
    private suspend fun loadMemberProfile(memberId: Long) =
        ShopDataScope.requireCurrentShopId().let { shopId ->
            MemberRemoteRepository.memberProfileRequests.load(shopId, memberId) {
                MemberRemoteRepository.fetchMemberProfileRemote(shopId, memberId)
            }
        }
}
