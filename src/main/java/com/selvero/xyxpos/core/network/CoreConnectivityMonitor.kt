/*
 * Keeps one process-wide connectivity state and re-reads it whenever Android reports a network
 * change. registerOnce runs the receiver and default-network-callback registrations on a
 * background executor, guarded by paired atomic flags. Every trigger ends in requestRefresh, which
 * stamps a rising version and submits the snapshot, LAN-address and Wi-Fi signal reads to the
 * refresh controller. That controller shares the mutable flow behind state. refreshConnection
 * waits at most 1500 ms for one such refresh, and read, scheduling and timeout failures all go to
 * recordFailure.
 */
package com.selvero.xyxpos.core.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.RxJavaPlugins
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

object CoreConnectivityMonitor {
    private val _state = MutableStateFlow(CoreConnectivityState())
    val state: StateFlow<CoreConnectivityState> = _state.asStateFlow()
    /**
     * The controller gets the private mutable flow, not the read-only state, and reports its
     * failures through recordFailure.
     */
    private val refreshController = CoreConnectivityRefreshController(
        state = _state,
        onFailure = ::recordFailure,
    )
    private val registrationExecutor = connectivityExecutor(2, "network-registration")
    /**
     * A registered flag is set only after a register lambda returns true. A registering flag marks
     * an attempt in flight, and registerOnce clears it on every outcome.
     */
    internal val receiverRegistered = AtomicBoolean(false)
    internal val receiverRegistering = AtomicBoolean(false)
    internal val callbackRegistered = AtomicBoolean(false)
    internal val callbackRegistering = AtomicBoolean(false)

    @Throws(SocketException::class)
    internal fun readFallbackIpv4Address(): String {
        // Returns the first IPv4 address on any up interface that is neither wildcard nor
        // loopback, or an empty string if none exists. Unlike readLanAddresses, it does not skip
        // link-local addresses or virtual interfaces.
        return Collections.list(NetworkInterface.getNetworkInterfaces())
            .asSequence()
            .filter(NetworkInterface::isUp)
            .flatMap { it.inetAddresses.toList().asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isAnyLocalAddress && !it.isLoopbackAddress }
            ?.hostAddress
            .orEmpty()
    }

    @Throws(SocketException::class)
    internal fun readLanAddresses(): List<CoreLanAddress> {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { networkInterface ->
                networkInterface.inetAddresses.toList().asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filterNot { it.isAnyLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress }
                    .map { address ->
                        CoreLanAddress(
                            address = address.hostAddress ?: "",
                            interfaceName = networkInterface.displayName.ifBlank { networkInterface.name },
                            transport = resolveTransport(networkInterface.name),
                        )
                    }
            }
            .filter { it.address.isNotBlank() }
            .distinctBy { it.address }
            // Ethernet addresses come first
            .sortedBy { if (it.transport == CoreNetworkTransport.ETHERNET) 0 else 1 }
            .toList()
    }

    private fun recordFailure(context: String, error: Throwable) {
        // The full stack trace goes into the diagnostic message, and the lambda writes a short
        // error line plus a network log entry that carries the trace.
        RxJavaPlugins.diagnosticOrNull("$context originalFailure=${error.stackTraceToString()}") {
            CoreLogger.e("CoreNetwork", "网络状态读取失败 context=$context", null)
            CoreLogger.network(
                "CoreNetwork",
                "网络状态读取失败 context=$context\n${error.stackTraceToString()}",
                "",
                true,
            )
        }
    }

    internal fun registerOnce(
        context: String,
        registered: AtomicBoolean,
        registering: AtomicBoolean,
        register: () -> Boolean,
    ) {
        // With two concurrent callers, only the one whose compareAndSet flips registering from
        // false to true schedules work; the other returns at once. After a success, all later
        // calls return here.
        if (registered.get() || !registering.compareAndSet(false, true)) return
        try {
            registrationExecutor.execute {
                try {
                    // If register returns false, registered stays false, so a later call tries
                    // again.
                    if (register()) registered.set(true)
                } catch (registrationError: Exception) {
                    recordFailure(context, registrationError)
                } finally {
                    registering.set(false)
                }
            }
        } catch (scheduleError: Exception) {
            // execute threw, so the task never runs and its finally block cannot clear the flag.
            // It is cleared here instead, or no retry could happen.
            registering.set(false)
            recordFailure("$context stage=schedule", scheduleError)
        }
    }

    /** Refreshes on every connectivity broadcast. True once registered. */
    fun registerNetworkReceiver(context: Context): Boolean {
        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                requestRefresh(appContext)
            }
        }
        @Suppress("DEPRECATION")
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).apply {
            addAction(WifiManager.RSSI_CHANGED_ACTION)
        }
        // From Android 13 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        // Reads once right away, so the state does not wait for the first broadcast.
        requestRefresh(appContext)
        return true
    }

    /** Refreshes whenever the default network or its capabilities change. True once registered. */
    fun registerNetworkCallback(context: Context): Boolean {
        val appContext = context.applicationContext
        // Returning false leaves the registered flag unset when registerOnce drives this call.
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // Each callback ignores the network and capabilities it is given and only triggers a fresh
        // read of the whole state.
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                requestRefresh(appContext)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                requestRefresh(appContext)
            }

            override fun onLost(network: Network) {
                requestRefresh(appContext)
            }
        })
        return true
    }

    fun requestRefresh(context: Context): CompletableDeferred<CoreConnectivityState> {
        val appContext = context.applicationContext
        val readSnapshot = { readConnectivitySnapshot(appContext) }
        val readAddresses = { readLanSnapshot(appContext) }
        // Each request gets a new version so older refreshes cannot overwrite newer ones
        val version = synchronized(refreshController.publication) {
            val next = refreshController.version + 1L
            refreshController.version = next
            next
        }
        @Suppress("UNCHECKED_CAST")
        return refreshController.connections.submit(version, "network connection") {
            refreshController.refresh(version, readSnapshot, readAddresses) { readWifiSignalLevel(appContext) }
        } as CompletableDeferred<CoreConnectivityState>
    }

    suspend fun refreshConnection(activity: Context): CoreConnectivityState? {
        val deferred = requestRefresh(activity)
        var completed = false
        // The timeout only stops this wait; the deferred is not cancelled, so the submitted
        // refresh still finishes and publishes.
        val result = withTimeoutOrNull(1500L) {
            deferred.await().also { completed = true }
        }
        if (!completed) {
            // The log includes the last published state, which is the value a caller still sees
            // after a timeout.
            recordFailure(
                "network connection await lastConfirmed=${state.value}",
                TimeoutException("连接事实读取在1500ms内未完成，当前调用按未知结束；实际系统读取及下一轮刷新独立"),
            )
        }
        return result
    }
}
