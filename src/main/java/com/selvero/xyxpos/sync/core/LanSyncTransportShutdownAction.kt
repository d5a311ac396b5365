package com.selvero.xyxpos.sync.core

/**
 * Closes one of the transport's dispatchers or shuts down one of its executors, selected by [kind].
 */
internal class LanSyncTransportShutdownAction(
    @JvmField val transport: LanSyncTransport,
    @JvmField val kind: Int,
) : () -> Unit {

    /**
     * shutdownNow interrupts running tasks and drops queued ones; any kind above 4 shuts down the
     * send deadline executor.
     */
    override fun invoke() {
        when (kind) {
            0 -> transport.tcpControlDispatcher.close()
            1 -> transport.tcpAcceptExecutor.shutdownNow()
            2 -> transport.udpDiscoveryExecutor.shutdownNow()
            3 -> transport.tcpReceiveDispatcher.close()
            4 -> transport.tcpPresenceDispatcher.close()
            else -> transport.sendDeadlineExecutor.shutdownNow()
        }
    }
}
