/*
 * Looks up one member for the current shop, either by a keyword sent as three identical query
 * parameters or by a dynamic code. Both paths capture the shop token before the request and check
 * it after the response but before the success check, so a reply that arrives after a shop switch
 * is not turned into a member. A resolved member with a positive id is cached under the shop id,
 * and each lookup is logged.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.network.requireSuccess

suspend fun fetchMemberPreciseByKeyword(keyword: String): MemUserEntity? {
    val trimmedKeyword = keyword.trim()
    // A keyword that is blank after trimming returns null without any network call.
    if (trimmedKeyword.isBlank()) return null

    val requestShopId = ShopDataScope.captureToken()
    val response = MemberRemoteRepository.apiService.getMemberPrecise(
        requestShopId.shopId,
        trimmedKeyword,
        trimmedKeyword,
        trimmedKeyword
    ).awaitNetworkText().also {
        // The shop-unchanged check runs before requireSuccess, so it applies to failed responses
        // as well as successful ones.
        ShopDataScope.requireUnchanged(requestShopId)
    }.requireSuccess()

    // A null from findMemberObject means no member was found, so the function returns null and
    // skips caching.
    val body = MemberRemoteRepository.findMemberObject(response.body)
    val member = body?.let {
        MemberRemoteRepository.toMemUserEntity(it, requestShopId.shopId)
    }

    // Remember the resolved profile for this shop so later lookups by id can reuse it.
    if (member != null && member.id > 0L) {
        // A member with an id of zero or below is returned but never cached.
        MemberRemoteRepository.memberProfileRequests.put(
            requestShopId.shopId,
            member.id,
            member
        )
    }

    // Logs the keyword length instead of the keyword text.
    CoreLogger.i(
        "mMember",
        "\u4f1a\u5458\u7cbe\u786e\u67e5\u8be2\u8fd4\u56de shopId=${requestShopId.shopId} " +
            "code=${response.code} ok=${response.ok} success=${response.success} " +
            "keywordLength=${trimmedKeyword.length} memberId=${member?.id}"
    )
    return member
}

suspend fun fetchMemberByDynamicCodeKeyword(keyword: String): MemUserEntity? {
    val dynamicCode = keyword.trim()
    if (dynamicCode.isBlank()) return null

    val requestShopId = ShopDataScope.captureToken()
    val response = MemberRemoteRepository.apiService
        .getMemberByDynamicCode(dynamicCode)
        .awaitNetworkText()
        .also { ShopDataScope.requireUnchanged(requestShopId) }
        .requireSuccess()
    // Unlike the precise lookup, this path reads the "data" object directly.
    val body = response.body.getJSONObject("data")
    val member = body?.let { MemberRemoteRepository.toMemUserEntity(it, requestShopId.shopId) }

    // Remember the resolved profile for this shop so later lookups by id can reuse it.
    if (member != null && member.id > 0L) {
        MemberRemoteRepository.memberProfileRequests.put(
            requestShopId.shopId,
            member.id,
            member
        )
    }

    CoreLogger.i(
        "mMember",
        "会员动态码查询返回 code=${response.code} ok=${response.ok} " +
            "success=${response.success} dynamicCodeLength=${dynamicCode.length} memberId=${member?.id}"
    )
    return member
}
