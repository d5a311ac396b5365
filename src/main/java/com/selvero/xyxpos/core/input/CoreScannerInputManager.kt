/*
 * Routes scanner text to one of two listener sets: dispatchScanResult trims the input, checks it
 * against the self-pay prefix, logs the outcome, then notifies either the plain scan listeners or
 * the order-QR listeners. The buffer and its timestamp are reset when an order-QR removal leaves
 * both sets empty, or when a text input becomes active while bufferedDeviceId is -1.
 */
package com.selvero.xyxpos.core.input

import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Broadcast scanner input used by business screens.
 *
 * Payloads beginning with [SELF_PAY_QR_PREFIX] are parsed as Self-PayByPos order QR codes and
 * delivered to the order QR listeners. Every other scan is delivered verbatim to scan listeners.
 */
object CoreScannerInputManager {
    internal val listeners = CopyOnWriteArraySet<CoreScannerInputListener>()
    internal val orderQrListeners = CopyOnWriteArraySet<CoreOrderQrScanListener>()
    internal val textInputOwners = CopyOnWriteArraySet<Any>()
    internal val inputBuffer = StringBuilder()

    internal var bufferedDeviceId: Int? = null
    internal var lastInputElapsedMillis: Long = 0L

    fun addOrderQrListener(listener: CoreOrderQrScanListener) {
        orderQrListeners.add(listener)
    }

    fun removeOrderQrListener(listener: CoreOrderQrScanListener) {
        orderQrListeners.remove(listener)
        // The reset happens only when both listener sets are empty after this removal.
        if (listeners.isEmpty() && orderQrListeners.isEmpty()) {
            inputBuffer.clear()
            lastInputElapsedMillis = 0L
        }
    }

    fun hasListeners(): Boolean = listeners.isNotEmpty() || orderQrListeners.isNotEmpty()

    fun setTextInputActive(owner: Any, active: Boolean) {
        if (active) {
            textInputOwners.add(owner)
            if (bufferedDeviceId == -1) {
                inputBuffer.clear()
                lastInputElapsedMillis = 0L
            }
        } else {
            textInputOwners.remove(owner)
        }
    }

    fun dispatchScanResult(raw: String) {
        val trimmed = raw.trim()
        val orderId = if (trimmed.startsWith(SELF_PAY_QR_PREFIX)) {
            // The part after the prefix must be all digits, fit in a Long and be above zero. For
            // example, "Self-PayByPos-0042" gives Valid(42), while "Self-PayByPos-0" or
            // "Self-PayByPos-12a" gives Invalid.
            trimmed.substring(SELF_PAY_QR_PREFIX.length).takeIf { tail ->
                tail.isNotEmpty() && tail.all(Char::isDigit)
            }?.toLongOrNull()?.takeIf { it > 0L }?.let(SelfPayOrderQrParseResult::Valid)
                ?: SelfPayOrderQrParseResult.Invalid
        } else {
            SelfPayOrderQrParseResult.NotMatched
        }

        CoreLogger.i(
            TAG,
            "dispatch length=${raw.length} kind=${orderId::class.java.simpleName} orders=${orderQrListeners.size} listeners=${listeners.size}",
        )
        if (orderId == SelfPayOrderQrParseResult.NotMatched) {
            // Plain listeners get the untrimmed raw text, so trimming only affects classification.
            listeners.forEach { it.onScan(raw) }
        } else {
            // Both Valid and Invalid results reach the order-QR listeners, and plain listeners see
            // neither.
            orderQrListeners.forEach { it.onOrderQrScan(orderId) }
        }
    }

    private const val TAG = "ScannerInput"
    private const val SELF_PAY_QR_PREFIX = "Self-PayByPos-"
}
