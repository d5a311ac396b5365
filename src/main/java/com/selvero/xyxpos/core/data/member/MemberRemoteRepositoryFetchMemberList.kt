/*
 * Fetches one page of members for the current shop. The page number and size are clamped to at
 * least 1, and a blank keyword is sent as null. The shop token is verified after the response, and
 * then each entry in data.records is mapped to an entity, skipping null entries.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.network.requireSuccess

suspend fun fetchMemberListPage(
    current: Int,
    size: Int,
    keyword: String?
): List<MemUserEntity> {
    val requestShopId = ShopDataScope.captureToken()
    val response = MemberRemoteRepository.apiService.getMemberList(
        requestShopId.shopId,
        current.coerceAtLeast(1),
        size.coerceAtLeast(1),
        keyword?.trim()?.takeIf(String::isNotBlank)
    ).awaitNetworkText().also {
        ShopDataScope.requireUnchanged(requestShopId)
    }.requireSuccess()

    // If data or records is missing, this throws with the full body, while an empty records array
    // gives an empty list.
    val records = (response.body.get("data") as? JSONObject)?.get("records") as? JSONArray
        ?: throw IllegalArgumentException("会员分页响应缺少 data.records body=${response.body}")
    val result = (0 until records.size).mapNotNull { index ->
        records.getJSONObject(index)?.let { MemberRemoteRepository.toMemUserEntity(it, requestShopId.shopId) }
    }
    // Logs the raw current and size, so a call with current 0 logs 0 although page 1 was
    // requested.
    CoreLogger.i(
        "mMember",
        "会员列表返回 shopId=${requestShopId.shopId} code=${response.code} ok=${response.ok} " +
            "success=${response.success} current=$current size=$size keyword=${keyword.orEmpty()} count=${result.size}"
    )
    return result
}
