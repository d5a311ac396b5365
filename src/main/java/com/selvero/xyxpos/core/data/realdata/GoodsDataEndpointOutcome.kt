/*
 * Holds the result of one goods endpoint: its payload, or else a failure message.
 */
package com.selvero.xyxpos.core.data.realdata

internal data class GoodsDataEndpointOutcome(
    val key: String,
    val payload: GoodsDataEndpointPayload? = null,
    val failureMessage: String? = null
)
