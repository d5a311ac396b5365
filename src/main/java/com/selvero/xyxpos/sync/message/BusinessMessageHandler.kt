/*
 * Receives business messages; only handle must be implemented, and the receipt-committed and
 * duplicate hooks do nothing by default.
 */
package com.selvero.xyxpos.sync.message

interface BusinessMessageHandler {
    suspend fun handle(message: BusinessMessage)

    suspend fun afterReceiptCommitted(message: BusinessMessage) {
    }

    suspend fun handleDuplicate(message: BusinessMessage) {
    }
}
