package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation

/**
 * The amount is held twice, as text at currencyScale and as amountMinorUnit; nothing here checks
 * they agree.
 */
internal data class CompletedPaymentLocalConfirmation(
    val shopId: Long,
    val orderId: Long,
    val paymentId: Long,
    val canonicalAmount: String,
    val currencyScale: Int,
    val currencyCalculation: ShopCurrencyCalculation,
    val amountMinorUnit: Long,
    val payTime: String,
    val source: PaymentRequestSource,
    val actor: String,
)
