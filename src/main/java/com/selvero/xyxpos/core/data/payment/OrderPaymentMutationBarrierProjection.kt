/*
 * Carries one order's payment barrier state and validates it on construction: lease holder, risk
 * hold, requested amount and frozen currency fields must each be complete or absent and in range,
 * else IllegalArgumentException is thrown. blocksMutationAt then tells whether the lease still
 * runs at a given time.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import java.math.BigDecimal

data class OrderPaymentMutationBarrierProjection(
    val shopId: Long,
    val orderId: Long,
    val stateVersion: Long,
    val holderSn: String?,
    val sessionId: String?,
    val leaseExpiresAtMillis: Long?,
    val frozenOrder: OrderPaymentMutationSnapshot?,
    val riskHoldActive: Boolean,
    val riskRequestFingerprint: String?,
    val riskClientRequestId: String?,
    val requestedAmount: String?,
    val amountMode: OrderPaymentRequestAmountMode?,
    val currencyScale: Int?,
    val currencyCalculation: ShopCurrencyCalculation?,
    val requestedMinorUnit: Long?,
    val remainingMinorUnit: Long?,
    val riskRemotePaymentId: Long?
) {
    init {
        require(shopId > 0) { "支付屏障缺少有效店铺" }
        require(orderId > 0) { "支付屏障缺少有效订单" }
        require(stateVersion >= 0) { "支付屏障状态版本无效" }
        // Holder and session are set or cleared together.
        require((holderSn == null) == (sessionId == null)) {
            "支付屏障 holder/session 不完整"
        }
        require(holderSn == null || holderSn.isNotBlank()) { "支付屏障 holder 为空" }
        require(sessionId == null || sessionId.isNotBlank()) { "支付屏障 session 为空" }
        require(leaseExpiresAtMillis == null || leaseExpiresAtMillis > 0) {
            "支付屏障租约截止时间无效"
        }
        // An active risk hold must carry a non-blank fingerprint.
        require(!riskHoldActive || !riskRequestFingerprint.isNullOrBlank()) {
            "支付风险锁缺少请求摘要"
        }
        // A client request ID is only allowed while the risk hold is active, and then it must not
        // be blank.
        require(
            riskClientRequestId == null ||
                (
                    riskHoldActive &&
                        riskClientRequestId.isNotBlank()
                    )
        ) {
            "支付风险锁客户端请求 ID 与状态不一致"
        }
        require((requestedAmount == null) == (amountMode == null)) {
            "支付屏障请求金额与模式不完整"
        }
        val currencyValues =
            listOf(
                currencyScale,
                currencyCalculation,
                requestedMinorUnit,
                remainingMinorUnit
            )
        // All-or-nothing: a scale of 2 with a null calculation is rejected.
        require(
            currencyValues.all { it == null } ||
                currencyValues.all { it != null }
        ) {
            "支付屏障冻结币种规则不完整"
        }
        // A requested amount also needs the currency group, but the group may exist without a
        // request.
        require(
            requestedAmount == null ||
                currencyValues.all { it != null }
        ) {
            "支付屏障请求缺少冻结币种规则"
        }
        require(currencyScale == null || currencyScale in 0..3) {
            "支付屏障冻结货币精度无效"
        }
        require(requestedMinorUnit == null || requestedMinorUnit > 0L) {
            "支付屏障请求最小单位无效"
        }
        require(remainingMinorUnit == null || remainingMinorUnit > 0L) {
            "支付屏障剩余最小单位无效"
        }
        requestedAmount?.let { amount ->
            require(amount == amount.trim()) { "支付屏障请求金额格式无效" }
            // Must parse as a strictly positive BigDecimal: "12.50" passes, while "0" or "abc"
            // fails.
            require(runCatching { BigDecimal(amount) }.getOrNull()?.signum() == 1) {
                "支付屏障请求金额无效"
            }
        }
        require(
            riskRemotePaymentId == null ||
                riskRemotePaymentId > 0L
        ) {
            "支付屏障远端支付 ID 无效"
        }
        // A snapshot is required once a lease time is set or a risk hold is active.
        require(
            frozenOrder != null ||
                (leaseExpiresAtMillis == null && !riskHoldActive)
        ) {
            "有效支付屏障缺少冻结订单快照"
        }
    }

    /**
     * Strict comparison: a lease end of 1000 at now 1000 gives false, and a null lease never
     * blocks.
     */
    fun blocksMutationAt(nowMillis: Long): Boolean =
        leaseExpiresAtMillis != null && leaseExpiresAtMillis > nowMillis
}
