package com.selvero.xyxpos.core.data.order.MutationRecoveryWorker

import kotlinx.coroutines.channels.Channel

/**
 * The conflated channel keeps at most one pending wakeup, so any number of wakeups sent before a
 * receive count as one.
 */
class Claim {
    val wakeups = Channel<Unit>(Channel.CONFLATED)
}
