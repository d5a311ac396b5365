package com.selvero.xyxpos.core.kds

/**
 * Pairs a KDS device count with a set of work responsibilities.
 */
data class KdsSystemWorkSummary(
    val kdsCount: Int,
    val responsibilities: Set<KdsWorkResponsibility>
)
