/*
 * An IllegalStateException subclass carrying only a message, raised for corrupt receipts.
 */
package com.selvero.xyxpos.core.data.order

class OrderMutationReceiptCorruptException(message: String) : IllegalStateException(message)
