package com.selvero.xyxpos.core.data.payment

/**
 * Why a payment is created; stored and fingerprinted by [value], which is the constant's name
 * (the peers decode it with valueOf). QRIS_REPLACEMENT is the one purpose this build names: it
 * replaces an unpaid QRIS payment and alone carries the replaced payment id.
 */
enum class PaymentCreationPurpose(val value: String) {
    QRIS_REPLACEMENT("QRIS_REPLACEMENT"),
}
