package com.selvero.xyxpos.core.network

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import io.reactivex.plugins.RxJavaPlugins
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
import okio.Okio

object CoreConnectivityMonitor {
    private val _state = MutableStateFlow(CoreConnectivityState())
    val state: StateFlow<CoreConnectivityState> = _state.asStateFlow()
    private val refreshController = CoreConnectivityRefreshController(
        state = _state,
        onRefreshFailure = ::recordFailure,
    )
    private val registrationExecutor = Okio.connectivityExecutor(2, "network-registration")
    private val receiverRegistered = AtomicBoolean(false)
    private val receiverRegistering = AtomicBoolean(false)
    private val callbackRegistered = AtomicBoolean(false)
    private val callbackRegistering = AtomicBoolean(false)

    @Throws(SocketException::class)
    internal fun readFallbackIpv4Address(): String {
        // Returns an empty string when no interface that is up has a non-loopback, non-wildcard
        // IPv4 address.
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
        // distinctBy keeps the first interface seen for each address. The stable sort keeps the
        // original order within each group.
        return Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { networkInterface ->
                networkInterface.inetAddresses.toList().asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filterNot { it.isAnyLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress }
                    .map { address ->
                        CoreLanAddress(
                            hostAddress = address.hostAddress ?: "",
                            interfaceName = networkInterface.displayName.ifBlank { networkInterface.name },
                            transport = resolveTransport(networkInterface.name),
                        )
                    }
            }
            .filter { it.hostAddress.isNotBlank() }
            .distinctBy { it.hostAddress }
            // Ethernet addresses come first
            .sortedBy { if (it.transport == CoreNetworkTransport.ETHERNET) 0 else 1 }
            .toList()
    }

    private fun recordFailure(context: String, error: Exception) {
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

    private fun registerOnce(
        context: String,
        registered: AtomicBoolean,
        registering: AtomicBoolean,
        register: () -> Boolean,
    ) {
        // A registration only starts if none has succeeded and none is in flight. The flag is set
        // only when register() returns true, so a false result or an exception allows a later call
        // to try again.
        if (registered.get() || !registering.compareAndSet(false, true)) return
        try {
            registrationExecutor.execute {
                try {
                    if (register()) registered.set(true)
                } catch (registrationError: Exception) {
                    recordFailure(context, registrationError)
                } finally {
                    // Clear the flag whatever the outcome, so only a confirmed success blocks
                    // later attempts.
                    registering.set(false)
                }
            }
        } catch (scheduleError: Exception) {
            // If scheduling fails, the task never runs, so clear the in-flight flag here or every
            // later attempt would be skipped.
            registering.set(false)
            recordFailure("$context stage=schedule", scheduleError)
        }
    }

    fun requestRefresh(context: Context): CompletableDeferred<CoreConnectivityState> {
        // Captures the application context so the read lambdas do not keep the caller's context
        // alive.
        val appContext = context.applicationContext
        val readSnapshot = { readConnectivitySnapshot(appContext) }
        val readAddresses = { readLanSnapshot(appContext) }
        // Each request gets a new version so older refreshes cannot overwrite newer ones
        val version = synchronized(refreshController.publication) {
            // The version is incremented under the publication lock, so concurrent callers get
            // distinct values, such as 1 and 2.
            val next = refreshController.version + 1L
            refreshController.version = next
            next
        }
        return refreshController.connections.submit(version, "network connection") {
            refreshController.refresh(version, readSnapshot, readAddresses)
        }
    }

    suspend fun refreshConnection(activity: ActivationActivity): CoreConnectivityState? {
        val deferred = requestRefresh(activity)
        var completed = false
        // On timeout, only this wait ends; the deferred is not cancelled here, so the refresh may
        // still finish and publish later.
        val result = withTimeoutOrNull(1500L) {
            deferred.await().also { completed = true }
        }
        if (!completed) {
            recordFailure(
                "network connection await lastConfirmed=${state.value}",
                TimeoutException("连接事实读取在1500ms内未完成，当前调用按未知结束；实际系统读取及下一轮刷新独立"),
            )
        }
        return result
    }
}
