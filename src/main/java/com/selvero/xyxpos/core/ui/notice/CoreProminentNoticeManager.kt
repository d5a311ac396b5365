/*
 * Holds one app-wide notice slot and one active-host slot as state flows. Each show call replaces
 * the current notice with a new state stamped with an id, while hosts claim and release the host
 * slot so collectors can decide which host presents it. The typed helpers all route through show,
 * which is synchronized so the duplicate check and the write happen together.
 */
package com.selvero.xyxpos.core.ui.notice

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object CoreProminentNoticeManager {
    private val nextNoticeId = AtomicLong(0L)
    internal val mutableNoticeState = MutableStateFlow<CoreProminentNoticeUiState?>(null)
    private val mutableActiveHostId = MutableStateFlow<String?>(null)

    val noticeState: StateFlow<CoreProminentNoticeUiState?> = mutableNoticeState.asStateFlow()
    val activeHostId: StateFlow<String?> = mutableActiveHostId.asStateFlow()

    /** The latest resumed host takes the slot, so only it presents the current notice. */
    internal fun activateHost(hostId: String) {
        mutableActiveHostId.value = hostId
    }

    /**
     * Clears the slot only if this host still owns it, so a late release from an older host cannot
     * unset a newer one.
     */
    internal fun deactivateHost(hostId: String) {
        mutableActiveHostId.update { current ->
            if (current == hostId) null else current
        }
    }

    fun showError(message: String) {
        show(message, CoreProminentNoticeType.ERROR)
    }

    fun showInfo(message: String) = show(message, CoreProminentNoticeType.INFO)

    fun showSuccess(message: String) {
        show(message, CoreProminentNoticeType.SUCCESS)
    }

    fun showWarning(message: String) = show(message, CoreProminentNoticeType.WARNING)

    @Synchronized
    fun show(
        message: String,
        type: CoreProminentNoticeType,
    ): Long {
        val normalizedMessage = message.trim()
        // Blank or whitespace-only messages are ignored and yield -1 instead of an id.
        if (normalizedMessage.isEmpty()) return -1L

        val now = SystemClock.elapsedRealtime()
        val current = mutableNoticeState.value
        // The same trimmed message and type within 500 ms of the last one returns the existing id
        // without emitting a new state; for example, a notice shown at 1000 and repeated at 1400
        // is not shown again.
        if (
            current != null &&
            current.message == normalizedMessage &&
            current.type == type &&
            now - current.shownAtElapsedRealtime <= 500L
        ) {
            return current.id
        }

        val nextId = nextNoticeId.incrementAndGet()
        mutableNoticeState.value = CoreProminentNoticeUiState(
            id = nextId,
            message = normalizedMessage,
            type = type,
            durationMillis = DEFAULT_DURATION_MILLIS.coerceIn(
                MIN_DURATION_MILLIS,
                MAX_DURATION_MILLIS,
            ),
            shownAtElapsedRealtime = now,
        )
        return nextId
    }

    private const val DEFAULT_DURATION_MILLIS = 1500L
    private const val MIN_DURATION_MILLIS = 800L
    private const val MAX_DURATION_MILLIS = 10000L
}
