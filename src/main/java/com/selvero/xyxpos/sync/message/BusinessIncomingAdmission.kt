package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

internal class BusinessIncomingAdmission {
    /** Messages being processed now, and how many are in flight per lane and per source. */
    @JvmField
    val admitted = LinkedHashSet<Identity>()

    @JvmField
    val laneCounts = LinkedHashMap<Lane, Int>()

    @JvmField
    val sourceCounts = LinkedHashMap<Source, Int>()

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
