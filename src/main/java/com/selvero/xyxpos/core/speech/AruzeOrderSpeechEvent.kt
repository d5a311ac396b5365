/*
 * Pairs an order speech event with a table name and an optional order id; the shorter constructor
 * leaves the name empty.
 */
package com.selvero.xyxpos.core.speech

internal data class AruzeOrderSpeechEvent(
    val event: AruzeSpeechOrderEvent,
    val tableName: String,
    val orderId: Long?,
) {
    constructor(event: AruzeSpeechOrderEvent, orderId: Long?) : this(event, "", orderId)
}
