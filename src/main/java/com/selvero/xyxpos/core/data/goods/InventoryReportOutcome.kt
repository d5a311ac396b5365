/*
 * Report outcomes that merge by a fixed precedence: RETRY beats FAILED, FAILED beats WAITING, and
 * WAITING beats CONFIRMED.
 */
package com.selvero.xyxpos.core.data.goods

enum class InventoryReportOutcome {
    CONFIRMED,
    RETRY,
    WAITING,
    FAILED;

    fun merge(other: InventoryReportOutcome): InventoryReportOutcome {
        return when {
            // Only CONFIRMED merged with CONFIRMED stays CONFIRMED.
            this == RETRY || other == RETRY -> RETRY
            this == FAILED || other == FAILED -> FAILED
            this == WAITING || other == WAITING -> WAITING
            else -> CONFIRMED
        }
    }
}
