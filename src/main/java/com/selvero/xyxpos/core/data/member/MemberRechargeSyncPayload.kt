/*
 * Carries one member recharge for syncing, checking its values on construction and turning every
 * field into a JSON string with fastjson. Unlike MemberRechargeRecordEntity, shopId and createTime
 * cannot be null.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal

data class MemberRechargeSyncPayload(
    val id: Long,
    val shopId: Long,
    val memberId: Long,
    val staffId: Long?,
    val staffName: String?,
    val amount: BigDecimal,
    val payTypeCode: String?,
    val payTypeName: String?,
    val paymentMethodId: Long?,
    val payChannelId: Long?,
    val payNo: String?,
    val createTime: String,
    val handoverId: Long?
) {
    /**
     * A failing require throws IllegalArgumentException, so a payload with an amount of 0 or a
     * blank createTime can never exist.
     */
    init {
        require(id > 0L) { "会员充值同步缺少有效记录 ID" }
        require(shopId > 0L) { "会员充值同步缺少有效门店" }
        require(memberId > 0L) { "会员充值同步缺少有效会员 ID" }
        require(amount > BigDecimal.ZERO) { "会员充值同步金额无效" }
        require(createTime.isNotBlank()) { "会员充值同步缺少完成时间" }
        // A null handoverId passes, but a present value must be positive, so 0 fails.
        require(handoverId == null || handoverId > 0L) { "会员充值同步交班标识无效" }
    }

    /**
     * Keys match the property names, and fastjson's default toJSONString leaves out keys whose
     * value is null.
     */
    fun encode(): String {
        return JSONObject().apply {
            this["id"] = id
            this["shopId"] = shopId
            this["memberId"] = memberId
            this["staffId"] = staffId
            this["staffName"] = staffName
            this["amount"] = amount
            this["payTypeCode"] = payTypeCode
            this["payTypeName"] = payTypeName
            this["paymentMethodId"] = paymentMethodId
            this["payChannelId"] = payChannelId
            this["payNo"] = payNo
            this["createTime"] = createTime
            this["handoverId"] = handoverId
        }.toJSONString()
    }
}
