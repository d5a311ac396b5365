package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

internal class BusinessIncomingAdmission {
    data class Lane(
        val shopId: Long,
        val generation: Long,
        val type: BusinessMessageType,
    )

    data class Source(
        val lane: Lane,
        val sn: String,
    )

    /**
     * Keys nest, so two Identities match only when shopId, generation, type, sn and messageId all
     * match.
     */
    data class Identity(
        val source: Source,
        val messageId: String,
    )
}
