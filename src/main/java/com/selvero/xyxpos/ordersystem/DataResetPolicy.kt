package com.selvero.xyxpos.ordersystem

/**
 * How a replica that received a business-data reset pulls the master's database again
 * (BusinessDataResetHandler). The code names no values; these are chosen.
 */
internal object DataResetPolicy {
    /** Rebuild-and-pull rounds before the replica gives up until its next master sync. */
    const val MAX_MASTER_PULL_ATTEMPTS = 3

    /** Pause between two rounds. */
    const val MASTER_PULL_RETRY_DELAY_MS = 5_000L
}
