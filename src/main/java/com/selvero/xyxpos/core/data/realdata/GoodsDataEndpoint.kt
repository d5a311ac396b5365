/*
 * Pairs a goods endpoint key with the call that fetches its raw body.
 */
package com.selvero.xyxpos.core.data.realdata

internal data class GoodsDataEndpoint(
    val key: String,
    val fetchRawBody: () -> Any?
)
