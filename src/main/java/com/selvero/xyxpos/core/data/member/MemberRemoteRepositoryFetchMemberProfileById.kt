/*
 * Delegates a profile lookup for an explicit shop id to the repository's network fetch.
 */
package com.selvero.xyxpos.core.data.member

suspend fun fetchMemberProfileByIdInScope(
    memberId: Long,
    shopId: Long
): MemUserEntity? {
    return MemberRemoteRepository.fetchMemberProfileByIdFromNetwork(memberId, shopId)
}
