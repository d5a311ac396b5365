/*
 * Keeps a shared connectivity state flow current by reading one connection snapshot per refresh
 * version, then filling in LAN addresses and the Wi-Fi signal level on their own bounded queues.
 * The publication lock guards the version counters, the network identity and every write to state.
 * Each queued follow-up re-checks confirmedVersion under that lock before publishing, so results
 * belonging to a superseded refresh are dropped. publish never emits a value that differs from the
 * current one only in its timestamp.
 */
package com.selvero.xyxpos.core.network

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 网络刷新时间线的调度者：连接、地址、Wi-Fi 信号各自独立进入有界异步队列。
 */
internal class CoreConnectivityRefreshController(
    internal val state: MutableStateFlow<CoreConnectivityState>,
    onFailure: (stage: String, failure: Throwable) -> Unit,
) {
    /**
     * Version of the last snapshot refresh accepted; address and signal results are published only
     * while it still matches their version.
     */
    internal var confirmedVersion = 0L
    /**
     * Connected flag, transport and local IPv4 of the last accepted snapshot; it stays null until
     * the first refresh, so that first refresh never triggers the network-changed reset.
     */
    private var networkIdentity: Any? = null
    /**
     * Incremented for every accepted signal request; a queued probe runs only if no later request
     * has incremented it since.
     */
    internal var signalVersion = 0L
    /**
     * refresh proceeds only when its version argument equals this value.
     */
    internal var version = 0L

    // 网络变化时将 API 可用性重置为未知
    private val onNetworkChanged: () -> Unit = CoreApiAvailabilityMonitor::markUnknown

    /**
     * Lock shared by refresh, scheduleSignal and the queued follow-ups.
     */
    internal val publication = Any()

    /**
     * At most two connection jobs run at once; a newer submission replaces a job still waiting.
     */
    internal val connections = CoreConnectivityRefreshQueue(
        parallelism = 2,
        executor = connectivityExecutor(2, "network-connection"),
        onFailure = onFailure,
    )

    private val addresses = CoreConnectivityRefreshQueue(
        parallelism = 2,
        executor = connectivityExecutor(2, "network-address"),
        onFailure = onFailure,
    )

    /**
     * Signal probes run one at a time, and a newer request replaces one still waiting.
     */
    private val signals = CoreConnectivityRefreshQueue(
        parallelism = 1,
        executor = connectivityExecutor(1, "network-signal"),
        onFailure = onFailure,
    )

    fun publish(value: CoreConnectivityState) {
        // For example, a state identical to the current one except changedAtMillis causes no
        // emission.
        if (state.value.copy(changedAtMillis = value.changedAtMillis) == value) return
        // The stored timestamp is the publish time, not the one carried by value.
        state.value = value.copy(changedAtMillis = System.currentTimeMillis())
    }

    fun scheduleSignal(version: Long, probe: () -> Unit) {
        val signalVersion = synchronized(publication) {
            val current = state.value
            // The Wi-Fi check reads the state at scheduling time, so refresh must publish its
            // snapshot before calling this.
            if (confirmedVersion != version || current.connected != true ||
                current.transport != CoreNetworkTransport.WIFI) return
            // The signal queue is versioned by this counter, so a later signal request supersedes
            // earlier ones.
            ++this.signalVersion
        }
        signals.submit(
            version = signalVersion,
            context = "network wifi signal connectionVersion=$version",
            block = {
                // 仅当连接版本和信号版本仍是最新时才探测
                val current = synchronized(publication) {
                    confirmedVersion == version && this.signalVersion == signalVersion
                }
                if (current) probe()
            },
        )
    }

    /**
     * Reads the connection for [version] and publishes it unless a newer refresh was requested
     * meanwhile. A new network (transport and address) resets the API availability; the LAN
     * addresses and, on Wi-Fi, the signal are then read on their own queues.
     */
    fun refresh(
        version: Long,
        readSnapshot: () -> CoreConnectivityState,
        readAddresses: () -> List<CoreLanAddress>,
        probeSignal: () -> CoreWifiSignalLevel,
    ): CoreConnectivityState? {
        // The snapshot is read outside the lock, so a slow read never blocks publishers; the
        // version check happens afterwards.
        val snapshot = readSnapshot()
        val published = synchronized(publication) {
            // Returning here leaves refresh entirely, so a stale refresh schedules no address or
            // signal reads.
            if (version != this.version) return null
            confirmedVersion = version
            val identity = snapshot.connected to (snapshot.transport to snapshot.localIpv4Address)
            if (networkIdentity != null && networkIdentity != identity) {
                onNetworkChanged()
            }
            networkIdentity = identity
            val current = state.value
            // Old LAN addresses are kept until the address job republishes; connected Wi-Fi keeps
            // the previous signal level, with DISCONNECTED turned into UNKNOWN, while a
            // disconnected snapshot gets DISCONNECTED and anything else gets UNKNOWN.
            val next = snapshot.copy(
                lanAddresses = current.lanAddresses,
                wifiSignalLevel = if (snapshot.connected == true && snapshot.transport == CoreNetworkTransport.WIFI) {
                    current.wifiSignalLevel.takeIf { it != CoreWifiSignalLevel.DISCONNECTED } ?: CoreWifiSignalLevel.UNKNOWN
                } else if (snapshot.connected == false) {
                    CoreWifiSignalLevel.DISCONNECTED
                } else {
                    CoreWifiSignalLevel.UNKNOWN
                },
            )
            publish(next)
            // Returns the current state, which is the previous value when publish skipped an
            // unchanged snapshot.
            state.value
        }
        addresses.submit(version, "network addresses version=$version") {
            val lanAddresses = readAddresses()
            synchronized(publication) {
                if (confirmedVersion == version) publish(state.value.copy(lanAddresses = lanAddresses))
            }
        }
        scheduleSignal(version) {
            val level = probeSignal()
            synchronized(publication) {
                if (confirmedVersion == version) publish(state.value.copy(wifiSignalLevel = level))
            }
        }
        return published
    }
}
