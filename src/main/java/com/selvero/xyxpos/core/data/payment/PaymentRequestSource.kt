package com.selvero.xyxpos.core.data.payment

/** Who started a payment request: the POS till or the customer's self-service device. */
enum class PaymentRequestSource(val value: String) {
    POS("POS"),
    SELF("SELF"),
}
