/*
 * Holds a goods endpoint's non-null data value, tagged with its endpoint key.
 */
package com.selvero.xyxpos.core.data.realdata

internal data class GoodsDataEndpointPayload(
    val key: String,
    val body: Any
)
