/*
 * Tracks low storage on the app's data partition and publishes the current warning, or null,
 * through warningState. notifyLowSpace reacts to a failed operation, while checkAndNotifyIfStale
 * polls on its own 30-second throttle and clears the warning once space recovers. Both send new
 * warnings through emitWarning. That method holds warningLock and enforces a shared 30-second
 * cooldown, unless a disk-full error overrides it, and it stamps each warning with a fresh id.
 */
package com.selvero.xyxpos.core.storage

import android.content.Context
import android.os.SystemClock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoreStorageSpaceMonitor {

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; any reading below this counts as low.
     */
    private const val LOW_SPACE_THRESHOLD_BYTES = 50L * 1024L * 1024L
    private const val WARNING_COOLDOWN_MILLIS = 30_000L
    private const val HEALTH_CHECK_COOLDOWN_MILLIS = 30_000L

    internal val warningLock = Any()
    private val healthCheckLock = Any()
    @Volatile
    private var lastWarningAtMillis = 0L
    @Volatile
    private var lastHealthCheckAtMillis = 0L
    @Volatile
    private var warningIdSeed = 0L
    internal val _warningState = MutableStateFlow<CoreStorageSpaceWarning?>(null)

    val warningState: StateFlow<CoreStorageSpaceWarning?> = _warningState.asStateFlow()

    fun availableDataBytes(context: Context): Long {
        val filesDir = context.applicationContext.filesDir
        // The parent of filesDir is the app's data directory, with filesDir itself as the
        // fallback; any failure reads as -1, which callers treat as unknown.
        val root = filesDir.parentFile ?: filesDir
        return runCatching {
            root.usableSpace
        }.getOrDefault(-1L)
    }

    fun notifyLowSpace(context: Context, reason: String, error: Throwable? = null): Boolean {
        val available = availableDataBytes(context)
        val fullError = error.isDatabaseSpaceError()
        // A disk-full error anywhere in the chain bypasses both the threshold and an unknown -1
        // reading, and it later bypasses the cooldown too.
        if (!fullError && (available < 0L || available >= LOW_SPACE_THRESHOLD_BYTES)) {
            return false
        }
        return emitWarning(
            availableBytes = available,
            reason = reason,
            ignoreCooldown = fullError
        )
    }

    fun checkAndNotifyIfStale(context: Context, reason: String) {
        val now = SystemClock.elapsedRealtime()
        synchronized(healthCheckLock) {
            // With two checks 10 s apart, the second returns here; the timestamp is stored before
            // measuring, so a failed measurement still counts toward the throttle.
            if (lastHealthCheckAtMillis > 0L &&
                now - lastHealthCheckAtMillis < HEALTH_CHECK_COOLDOWN_MILLIS
            ) {
                return
            }
            lastHealthCheckAtMillis = now
        }

        val available = availableDataBytes(context)
        if (available < 0L) return
        if (available >= LOW_SPACE_THRESHOLD_BYTES) {
            synchronized(warningLock) {
                // Cleared under warningLock, so the clear cannot interleave with emitWarning
                // setting a new value.
                if (_warningState.value != null) {
                    _warningState.value = null
                }
            }
            return
        }
        emitWarning(
            availableBytes = available,
            reason = reason,
            ignoreCooldown = false
        )
    }

    private fun emitWarning(
        availableBytes: Long,
        reason: String,
        ignoreCooldown: Boolean
    ): Boolean {
        synchronized(warningLock) {
            val now = SystemClock.elapsedRealtime()
            if (!ignoreCooldown && now - lastWarningAtMillis < WARNING_COOLDOWN_MILLIS) {
                return false
            }
            lastWarningAtMillis = now
            // Ids start at 1 and rise by one for each emitted warning, never for a suppressed one.
            warningIdSeed += 1L
            _warningState.value = CoreStorageSpaceWarning(
                id = warningIdSeed,
                availableBytes = availableBytes,
                reason = reason
            )
            return true
        }
    }

    private fun Throwable?.isDatabaseSpaceError(): Boolean {
        var cursor = this
        // Follows the cause chain, so a wrapped SQLiteFullException or ENOSPC message is still
        // found; a null throwable gives false.
        while (cursor != null) {
            val message = cursor.message.orEmpty()
            if (
                cursor.javaClass.name.contains("SQLiteFullException", ignoreCase = true) ||
                message.contains("ENOSPC", ignoreCase = true) ||
                message.contains("No space left", ignoreCase = true) ||
                message.contains("SQLITE_FULL", ignoreCase = true) ||
                message.contains("database or disk is full", ignoreCase = true)
            ) {
                return true
            }
            cursor = cursor.cause
        }
        return false
    }
}
