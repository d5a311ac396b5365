/*
 * Notice naming the shop and target device of an unbind, identified by requestId.
 */
package com.selvero.xyxpos.core.device

data class CoreDeviceUnbindNotice(
    val requestId: String,
    val shopId: Long,
    val targetSn: String,
    val targetDeviceId: Long?
) {
    /**
     * Construction throws IllegalArgumentException on a blank requestId or targetSn, or on a
     * shopId of zero or below.
     */
    init {
        require(requestId.isNotBlank())
        require(shopId > 0L)
        require(targetSn.isNotBlank())
    }

    /**
     * Prints each of the four fields, with a null targetDeviceId shown as null.
     */
    override fun toString(): String {
        return "CoreDeviceUnbindNotice(" +
            "requestId=$requestId, " +
            "shopId=$shopId, " +
            "targetSn=$targetSn, " +
            "targetDeviceId=$targetDeviceId)"
    }
}
