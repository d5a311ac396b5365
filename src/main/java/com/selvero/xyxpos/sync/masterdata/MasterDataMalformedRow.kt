/*
 * Pairs a row's index with its raw value, which is kept untyped.
 */
package com.selvero.xyxpos.sync.masterdata

data class MasterDataMalformedRow(
    @JvmField val index: Int,
    @JvmField val raw: Any?
)
