package com.selvero.xyxpos.core.data.payment

/** State of one order payment as stored in order_payment.pay_status. */
enum class PayStatus(val value: String) {
    UNPAID("UNPAID"),
    PAID("PAID"),
    REFUND("REFUND"),
    CANCEL("CANCEL");

    /** A paid, refunded or cancelled payment does not change any more. */
    fun isTerminal(): Boolean = this != UNPAID

    /** The payment was taken back: refunded or cancelled. */
    fun isReversed(): Boolean = this == REFUND || this == CANCEL

    companion object {
        /** Trimmed and matched ignoring case; null or no match returns null. */
        @JvmStatic
        fun fromValue(value: String?): PayStatus? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) }
        }
    }
}
