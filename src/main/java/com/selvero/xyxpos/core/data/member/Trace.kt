package com.selvero.xyxpos.core.data.member

/**
 * Builds the member-recharge sync fact from a stored recharge record. (The first commit kept this
 * in androidx.tracing.Trace.)
 */
object Trace {
    /** The record's shop (deptId) and completion time must be present; the payload checks the rest. */
    @JvmStatic
    fun fromEntity(entity: MemberRechargeRecordEntity): MemberRechargeSyncPayload =
        MemberRechargeSyncPayload(
            entity.id,
            requireNotNull(entity.deptId) { "会员充值同步缺少有效门店" },
            entity.memberId,
            entity.staffId,
            entity.staffName,
            entity.amount,
            entity.payTypeCode,
            entity.payTypeName,
            entity.paymentMethodId,
            entity.payChannelId,
            entity.payNo,
            requireNotNull(entity.createTime) { "会员充值同步缺少完成时间" },
            entity.handoverId,
        )

    /** Reads a member-recharge sync fact back from the JSON that [MemberRechargeSyncPayload.encode] writes. */
    @JvmStatic
    fun decode(body: String): MemberRechargeSyncPayload {
        val json = com.alibaba.fastjson.JSON.parseObject(body)
        return MemberRechargeSyncPayload(
            json.getLongValue("id"),
            json.getLongValue("shopId"),
            json.getLongValue("memberId"),
            json.getLong("staffId"),
            json.getString("staffName"),
            requireNotNull(json.getBigDecimal("amount")) { "会员充值同步金额无效" },
            json.getString("payTypeCode"),
            json.getString("payTypeName"),
            json.getLong("paymentMethodId"),
            json.getLong("payChannelId"),
            json.getString("payNo"),
            json.getString("createTime").orEmpty(),
            json.getLong("handoverId"),
        )
    }
}
