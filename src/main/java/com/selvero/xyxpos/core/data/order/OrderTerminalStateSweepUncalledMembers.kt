package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * A private member the first commit kept in OrderTerminalStateSweep (member code the shrinker
 * merged there) that nothing calls: the member-profile load through the request store of
 * MemberRemoteRepository (its remote fetch is the repository's fetchMemberProfileByIdFromNetwork).
 */
internal object OrderTerminalStateSweepUncalledMembers {
    /**
     * The remote fetch is passed as the loader for the request keyed by shop and member.
     */
    private suspend fun loadMemberProfile(memberId: Long) =
        ShopDataScope.requireCurrentShopId().let { shopId ->
            MemberRemoteRepository.memberProfileRequests.load(shopId, memberId) {
                MemberRemoteRepository.fetchMemberProfileByIdFromNetwork(memberId, shopId)
            }
        }
}
