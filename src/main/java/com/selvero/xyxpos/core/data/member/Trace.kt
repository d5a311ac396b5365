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
}
