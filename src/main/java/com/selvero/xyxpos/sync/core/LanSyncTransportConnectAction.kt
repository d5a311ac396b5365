/*
 * Opens a TCP socket for one LAN send within a total millisecond budget, trying the primary
 * address on defaultPort first and then each known location after the first. Each new socket is
 * published in socketRef and activeSendSockets before connecting, so a deadline task can close it
 * mid-connect, and deadlineHit is checked before and after every attempt. The caller's
 * beforeAttempt hook runs at the start of every attempt. Every attempt, good or bad, is recorded
 * in LanLinkHealthMetrics; failures are chained as suppressed exceptions and the last one is
 * thrown when no further attempt is allowed.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile

import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Opens a TCP connection for a LAN send, trying the primary address first and then the alternates,
 * while splitting the total connect budget between the attempts.
 */
internal class LanSyncTransportConnectAction(
    @JvmField val transport: LanSyncTransport,
    @JvmField val location: SyncDeviceLocation,
    @JvmField val defaultPort: Int,
    @JvmField val deadlineHit: AtomicBoolean,
    @JvmField val totalBudgetMillis: Int,
    @JvmField val profile: SyncDeviceProfile?,
    @JvmField val knownLocations: List<SyncDeviceLocation>,
    @JvmField val beforeAttempt: () -> Unit,
    @JvmField val socketRef: AtomicReference<Socket?>,
) : () -> Socket {

    override fun invoke(): Socket {
        val address = location.address
        // Without a profile, metrics are recorded with shopId 0 and an empty sn.
        val shopId = profile?.shopId ?: 0L
        val sn = profile?.sn ?: ""
        val alternateLocations = knownLocations.drop(1)
        val activeSendSockets = transport.activeSendSockets
        // One deadline covers all attempts, so time spent on failed attempts is taken from later
        // ones.
        val budgetDeadlineNanos = System.nanoTime() + totalBudgetMillis * 1000000L
        // The first known location is replaced by the primary address on defaultPort, so attempt 1
        // always targets that pair.
        val candidateSendLocations = listOf(SyncDeviceLocation(address, defaultPort)) + alternateLocations
        var lastError: Throwable? = null
        var attempt = 1
        while (true) {
            beforeAttempt.invoke()
            var index = attempt - 1
            // Clamping keeps a single-route retry (attempt 2 with one candidate) on index 0.
            if (index > candidateSendLocations.lastIndex) {
                index = candidateSendLocations.lastIndex
            }
            val route = candidateSendLocations[index]
            val routeAddress = route.address
            // A location without a port falls back to defaultPort.
            val routePort = route.port ?: defaultPort
            if (deadlineHit.get()) {
                throw SocketTimeoutException("LAN send deadline exceeded")
            }
            var connectTimeoutMillis = LanSyncTransport.remainingConnectBudgetMillis(budgetDeadlineNanos)
            if (connectTimeoutMillis <= 0) {
                throw SocketTimeoutException("LAN TCP connect budget exhausted")
            }
            if (candidateSendLocations.size > 1) {
                // With r routes left, r above 2 gives remaining/r, two left gives three quarters,
                // and the last route gets everything; with 3 routes and 3000 ms left the first
                // attempt gets 1000 ms.
                val routesLeft = candidateSendLocations.size - attempt + 1
                if (routesLeft != 1) {
                    connectTimeoutMillis = if (routesLeft != 2) {
                        (connectTimeoutMillis / routesLeft).coerceAtLeast(1)
                    } else {
                        (connectTimeoutMillis * 3 / 4).coerceAtLeast(1)
                    }
                }
            } else {
                require(connectTimeoutMillis > 0) { "剩余连接预算必须大于 0ms" }
                require(attempt in 1..2) { "连接尝试次数超出范围" }
                if (attempt != 2) {
                    val budget = connectTimeoutMillis.toLong()
                    // The first of two possible attempts on a single route gets three quarters,
                    // leaving a quarter for a timeout retry; 2000 ms gives 1500 ms. coerceIn keeps
                    // at least 1 ms and never above the budget.
                    connectTimeoutMillis = (3L * budget / 4L).coerceIn(1L, budget).toInt()
                }
            }
            val socket = Socket()
            // Registered before connect so a deadline closer can close a socket still blocked in
            // connect.
            socketRef.set(socket)
            activeSendSockets.add(socket)
            val connectStartNanos = System.nanoTime()
            val failure: Throwable = try {
                socket.connect(InetSocketAddress(routeAddress, routePort), connectTimeoutMillis)
                // A connect that completes after the deadline is closed and turned into a timeout,
                // which the catch below handles like any other failure.
                if (!deadlineHit.get()) {
                    val costMs = ((System.nanoTime() - connectStartNanos) / 1000000L).coerceAtLeast(0L)
                    LanLinkHealthMetrics.recordConnect(shopId, sn, routeAddress, routePort, costMs, attempt, null)
                    if (attempt > 1) {
                        if (candidateSendLocations.size > 1 && lastError != null) {
                            CoreLogger.w(
                                "LanSyncTransport",
                                "lan alternate route recovered localSn=" + sn + " shopId=" + shopId + " address="
                                    + routeAddress + " port=" + routePort + " candidates=" + candidateSendLocations
                                    + "\n" + lastError.stackTraceToString()
                            )
                        }
                        // Built but not logged.
                        val recoveredMessage = "lan connect recovered address=" + routeAddress + ", port=" + routePort +
                            ", attempt=" + attempt + ", totalBudget=" + totalBudgetMillis + "ms"
                    }
                    // On success the socket stays in socketRef and activeSendSockets.
                    return socket
                }
                runCatching {
                    socket.close()
                }
                throw SocketTimeoutException("LAN send deadline exceeded")
            } catch (e: Throwable) {
                e
            }
            if (lastError != null && lastError !== failure) {
                // Earlier failures are attached to the newest one, so the final exception carries
                // every attempt's error.
                failure.addSuppressed(lastError)
            }
            val costMs = ((System.nanoTime() - connectStartNanos) / 1000000L).coerceAtLeast(0L)
            LanLinkHealthMetrics.recordConnect(shopId, sn, routeAddress, routePort, costMs, attempt, failure)
            runCatching {
                socket.close()
            }
            activeSendSockets.remove(socket)
            if (deadlineHit.get()) {
                throw SocketTimeoutException("LAN send deadline exceeded")
            }
            val remainingBudgetMillis = LanSyncTransport.remainingConnectBudgetMillis(budgetDeadlineNanos)
            // Another route is tried only for an IOException with budget left; interrupted I/O
            // ends the loop, except SocketTimeoutException, which is a subclass of
            // InterruptedIOException and is allowed.
            val canTryNextRoute = attempt < candidateSendLocations.size && remainingBudgetMillis > 0 &&
                failure is IOException &&
                !(failure is InterruptedIOException && failure !is SocketTimeoutException)
            // A single route gets exactly one extra attempt, and only after a timeout.
            val canRetrySingleRoute = candidateSendLocations.size <= 1 && failure is SocketTimeoutException &&
                attempt < 2 && remainingBudgetMillis > 0
            if (!canTryNextRoute && !canRetrySingleRoute) {
                throw failure
            }
            attempt++
            lastError = failure
        }
    }
}
