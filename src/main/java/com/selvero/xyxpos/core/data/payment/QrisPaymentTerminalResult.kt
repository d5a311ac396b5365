package com.selvero.xyxpos.core.data.payment

/**
 * How a scan payment the device waited for ended; only PAID settles the order, the others are
 * reported to the waiting screen. Read from a payment-result message by name, ignoring case.
 */
enum class QrisPaymentTerminalResult {
    PAID,
    CANCELLED,
    REFUNDED,
}
