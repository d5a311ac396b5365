package com.selvero.xyxpos.core.kds

/**
 * One KDS device in a shop: sn, name, responsibilities and bound stalls.
 */
data class KdsWorkDevice(
    val shopId: Long,
    val sn: String,
    val displayName: String,
    val responsibilities: Set<KdsWorkResponsibility>,
    val boundStallIds: Set<Long>
)
