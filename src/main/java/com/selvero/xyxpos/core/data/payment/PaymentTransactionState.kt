package com.selvero.xyxpos.core.data.payment

/**
 * State of one payment transaction as stored in order_payment_transaction.transaction_state and
 * as the backend reports a scan payment. Declared in the order a transaction moves through:
 * OrderFinancialSnapshotGuard ranks the states by ordinal, and PAY and REFUND are final.
 */
enum class PaymentTransactionState(val value: String) {
    WAITING("WAITING"),
    EXPIRED("EXPIRED"),
    PAY("PAY"),
    REFUND("REFUND");

    companion object {
        /** Trimmed and matched ignoring case; null or no match returns null. */
        @JvmStatic
        fun fromValue(value: String?): PaymentTransactionState? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) }
        }
    }
}
