/*
 * Defines a four-field identity value type nested in an otherwise empty class.
 */
package com.selvero.xyxpos.sync.masterdata

internal class MasterDataInventoryRowDecoder {

    data class Identity(
        val shopId: Long,
        val type: String,
        val id: Long,
        val specId: Long,
    )
}
