/*
 * Holds one held-order deletion and encodes it as JSON, where a null recordId becomes
 * JSONObject.NULL so the key stays present.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONObject

internal data class HeldOrderDeletion(
    val holdId: Long,
    val deletedAt: Long,
    val orderDeleted: Boolean,
    val recordId: Long?,
) {
    fun encode(): JSONObject =
        JSONObject()
            .put("holdId", holdId)
            .put("deletedAt", deletedAt)
            .put("orderDeleted", orderDeleted)
            .put("recordId", recordId ?: JSONObject.NULL)
}
