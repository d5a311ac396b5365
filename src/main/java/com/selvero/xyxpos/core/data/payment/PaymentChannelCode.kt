package com.selvero.xyxpos.core.data.payment

/** System code of a platform payment channel. */
enum class PaymentChannelCode(val value: String) {
    CASH("CASH"),
    MEMBER_PAY("MEMBER_PAY"),
    QRIS_A("QRIS_V1"),
    QRIS_B("CDCP_V1"),
    NFC("NFC_V1");

    companion object {
        /** Trimmed and matched ignoring case; null or no match returns null. */
        @JvmStatic
        fun fromValue(value: String?): PaymentChannelCode? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) }
        }
    }
}
