package com.selvero.xyxpos.sync.core

import java.net.InetAddress

/**
 * Discovery probes waiting to be written to the non-blocking UDP channel, one per host address in
 * queue order. drain sends while the window is open; a send the channel does not take stays
 * queued for the next pass, a send that throws is reported and dropped.
 */
internal class LanDiscoveryProbeQueue(
    private val canSend: () -> Boolean,
    private val send: (InetAddress) -> Boolean,
    private val onFailure: (InetAddress, Throwable) -> Unit,
) {
    /**
     * Pairs a target address with its callback. Both are fixed at construction.
     */
    class Probe(
        @JvmField val target: InetAddress,
        @JvmField val onSent: (InetAddress) -> Unit,
    )

    /** Probes not yet sent, keyed by host address. */
    val queued = LinkedHashMap<String, Probe>()

    /** Sends queued probes; returns how many went out. */
    fun drain(): Int {
        var sent = 0
        val iterator = queued.values.iterator()
        while (iterator.hasNext() && canSend()) {
            val probe = iterator.next()
            val accepted = try {
                send(probe.target)
            } catch (throwable: Throwable) {
                iterator.remove()
                onFailure(probe.target, throwable)
                continue
            }
            // The channel's send buffer is full: keep this and the later probes for OP_WRITE.
            if (!accepted) break
            iterator.remove()
            sent++
            probe.onSent(probe.target)
        }
        return sent
    }

    /** Whether the selector should also wake for OP_WRITE. */
    fun wantsWrite(): Boolean = queued.isNotEmpty()

    /** Selector wait: short while probes are still queued, else the receive timeout. */
    fun waitMillis(receiveTimeoutMillis: Int): Long =
        if (queued.isEmpty()) receiveTimeoutMillis.toLong() else minOf(receiveTimeoutMillis.toLong(), PENDING_WAIT_MILLIS)

    /** Drops queued probes whose target fails keep; returns the dropped targets. */
    fun retainTargets(keep: (InetAddress) -> Boolean): List<InetAddress> {
        val dropped = queued.values.filterNot { keep(it.target) }.map { it.target }
        queued.values.removeAll { !keep(it.target) }
        return dropped
    }

    fun pendingTargets(): List<InetAddress> = queued.values.map { it.target }

    private companion object {
        const val PENDING_WAIT_MILLIS = 20L
    }
}
