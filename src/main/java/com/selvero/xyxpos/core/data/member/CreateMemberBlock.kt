/*
 * Creates a member for the current shop on the server through a blocking request and returns the
 * new member id. The invoke method trims every text field, fills defaults, drops blank strings,
 * posts the map as JSON, confirms the shop has not changed, checks the response for success and
 * reads a positive id from its data.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.network.CollectionsKt__IterablesKt.blockingGetNetwork
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory

/** 创建会员（阻塞） */
internal class CreateMemberBlock(
    private val name: String,
    private val mobile: String,
    private val userNo: String,
    private val sex: String,
    private val birthday: String,
    private val source: String,
    private val address: String,
    private val status: Boolean,
    private val remark: String
) {
    operator fun invoke(): Long {
        val shopId = ShopDataScope.requireCurrentShopId()
        // Blank sex becomes "MAN" and blank source becomes "POS". Other blank strings are filtered
        // out, so those keys are left out of the body, while the Boolean status is always sent.
        val body = linkedMapOf<String, Any?>(
            "shopId" to shopId,
            "name" to name.trim(),
            "mobile" to mobile.trim(),
            "userNo" to userNo.trim(),
            "sex" to sex.trim().ifBlank { "MAN" },
            "birthday" to birthday.trim(),
            "source" to source.trim().ifBlank { "POS" },
            "address" to address.trim(),
            "status" to status,
            "remark" to remark.trim()
        )
            .filterValues { value ->
                when (value) {
                    is String -> value.isNotBlank()
                    else -> true
                }
            }
        val response = blockingGetNetwork(
            MemberRemoteRepository.apiService.createMember(CoreRequestBodyFactory.json(body))
        ).string()
        // The shop is checked after the reply arrives, so a reply from a shop switched during the
        // call is not used.
        ShopDataScope.requireUnchanged(shopId)
        val parsed = requireSuccess(response)
        val msg = parsed.msg
        // A missing id or one of zero or less throws an error with the server message, or a fixed
        // fallback text when that message is blank.
        val memberId = MemberRemoteRepository.longValue(parsed.body, "data")
            ?.takeIf { it > 0 }
            ?: error(msg.ifBlank { "创建会员返回数据为空" })
        CoreLogger.i(
            "mMember",
            "创建会员返回 code=${parsed.code} ok=${parsed.ok} success=${parsed.success} msg=$msg mobile=${mobile.trim()} memberId=$memberId"
        )
        return memberId
    }
}
