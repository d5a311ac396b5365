package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Checks on LAN peer locations.
 */
object Preconditions {
    /**
     * A location can be connected to: a literal IPv4 unicast address (loopback allowed, for a peer
     * on the same machine) and, when given, a port in 1..65535.
     */
    @JvmStatic
    fun isUsableLocation(location: SyncDeviceLocation): Boolean {
        val port = location.port
        if (port != null && port !in 1..65535) return false
        val address = parseIpv4(location.address) ?: return false
        return !address.isAnyLocalAddress && !address.isMulticastAddress &&
            location.address.trim() != "255.255.255.255"
    }

    /** The peer announced this address on a wired interface (extras "interface" eth*, or "networkType" ethernet). */
    @JvmStatic
    fun isEthernet(location: SyncDeviceLocation): Boolean =
        location.extras["networkType"].equals("ethernet", ignoreCase = true) ||
            location.extras["interface"]?.startsWith("eth", ignoreCase = true) == true

    /** The first non-null value of row under names, in order. */
    @JvmStatic
    fun value(row: Map<*, *>, vararg names: String): Any? = names.firstNotNullOfOrNull { row[it] }

    /** A Number, or numeric text, as Long; anything else gives null. */
    @JvmStatic
    fun long_(row: Map<*, *>, vararg names: String): Long? = when (val value = value(row, *names)) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: value.trim().toBigDecimalOrNull()?.toLong()
        else -> null
    }

    @JvmStatic
    fun integer(row: Map<*, *>, vararg names: String): Int? = when (val value = value(row, *names)) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    @JvmStatic
    fun decimal(row: Map<*, *>, vararg names: String): java.math.BigDecimal? = when (val value = value(row, *names)) {
        is java.math.BigDecimal -> value
        is Number -> java.math.BigDecimal(value.toString())
        is String -> value.trim().toBigDecimalOrNull()
        else -> null
    }

    /** A Boolean, "true"/"false", or a number (non-zero is true); anything else gives null. */
    @JvmStatic
    fun boolean(row: Map<*, *>, vararg names: String): Boolean? = when (val value = value(row, *names)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
        else -> null
    }

    @JvmStatic
    fun boolean_(row: Map<*, *>, vararg names: String): Boolean? = boolean(row, *names)

    /** SHA-256 of the file's bytes, 64 lowercase hex digits. */
    @JvmStatic
    fun digest(file: java.io.File): String {
        val messageDigest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                messageDigest.update(buffer, 0, read)
            }
        }
        return messageDigest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs block on socket while guard keeps passing: guard is checked every 500 ms, and the first
     * failure closes the socket, so a blocked read or write ends; that failure is then rethrown.
     */
    internal fun <T> withValidatedSocket(socket: java.net.Socket, guard: () -> Unit, block: () -> T): T {
        guard()
        val revoked = java.util.concurrent.atomic.AtomicReference<Exception?>(null)
        val timer = java.util.Timer("validated-socket", true)
        timer.schedule(
            com.selvero.xyxpos.sync.recovery.ValidatedSocketTimerTask(guard, revoked, socket),
            500L,
            500L,
        )
        try {
            val result = try {
                block()
            } catch (failure: Exception) {
                revoked.get()?.let { cause -> cause.addSuppressed(failure); throw cause }
                throw failure
            }
            revoked.get()?.let { throw it }
            guard()
            return result
        } finally {
            timer.cancel()
        }
    }

    internal fun parseIpv4(text: String): Inet4Address? {
        val parts = text.trim().split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for ((index, part) in parts.withIndex()) {
            val value = part.toIntOrNull() ?: return null
            if (part.isEmpty() || part.length > 3 || value !in 0..255) return null
            bytes[index] = value.toByte()
        }
        return InetAddress.getByAddress(bytes) as? Inet4Address
    }
}

/** Wired routes sort before others. */
val SyncDeviceLocation.priority: Int
    get() = if (Preconditions.isEthernet(this)) 0 else 1

/**
 * Address resolution for peers seen on the LAN.
 */
object WindowCompat {
    /**
     * The address a packet came from is where the peer can be reached; the address the peer
     * reported for itself is used only when the source is not a usable IPv4 address.
     */
    @JvmStatic
    fun resolveLanPeerAddress(reportedAddress: String, sourceAddress: String): String {
        val source = sourceAddress.trim()
        return if (Preconditions.parseIpv4(source) != null) source else reportedAddress.trim()
    }
}

/**
 * Runs release and recovery steps one after the other.
 */
object Trace {
    /** Launches block in scope; see CoroutineScope.launchIsolated. */
    @JvmStatic
    fun launchIsolated(
        scope: CoroutineScope,
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit,
    ): Job = scope.launchIsolated(context, start, block)

    /**
     * Each step runs even if an earlier one fails; each failure goes to onFailure with the step's
     * name. Steps are functions without arguments.
     */
    @JvmStatic
    fun runIndependentSyncSteps(steps: List<Pair<String, Any?>>, onFailure: (String, Throwable) -> Unit) {
        for ((name, step) in steps) {
            try {
                @Suppress("UNCHECKED_CAST")
                (step as Function0<Any?>).invoke()
            } catch (throwable: Throwable) {
                onFailure(name, throwable)
            }
        }
    }
}

/**
 * Launches block; a failure is logged and stays inside the job, so it neither cancels the scope
 * nor reaches the thread's error handler. Cancellation passes as usual.
 */
fun CoroutineScope.launchIsolated(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit,
): Job = launch(context, start) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        CoreLogger.e("SyncTask", "isolated sync task failed", e)
    }
}
