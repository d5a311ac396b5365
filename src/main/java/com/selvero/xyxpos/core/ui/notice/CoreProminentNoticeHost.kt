/*
 * Shows a transient notice from CoreProminentNoticeManager on whichever host is currently active.
 * The host collects the manager's active host id and notice, and each new notice restarts hideAt.
 * hideAt keeps a local visible id null during a short entry delay, then sets it to the notice's
 * id. After the rest of the notice's duration it removes the notice from the manager's shared
 * state. The card is drawn only when both the host id and the visible id match.
 */
package com.selvero.xyxpos.core.ui.notice

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import kotlinx.coroutines.delay

/**
 * Presents the current prominent notice while [hostId] is the active host: it appears after a
 * short entry delay and is cleared once its duration, counted from when it was shown, has passed.
 */
@Composable
fun CoreProminentNoticeHost(hostId: String, modifier: Modifier = Modifier) {
    val activeHostId by CoreProminentNoticeManager.activeHostId.collectAsStateWithLifecycle()
    val notice by CoreProminentNoticeManager.noticeState.collectAsStateWithLifecycle()
    // The id of the notice on screen, driven by hideAt for each new notice.
    val visibleNoticeId = remember { mutableStateOf<Long?>(null) }
    // Keyed on the notice, so a newer notice cancels the previous notice's timer and starts its
    // own.
    LaunchedEffect(notice) {
        visibleNoticeId.hideAt(notice)
    }
    val current = notice ?: return
    // Several hosts may be composed, but only the active one draws the card, and only once the
    // entry delay has set the visible id.
    if (activeHostId != hostId || visibleNoticeId.value != current.id) return
    CoreProminentNoticeOverlay(current, modifier)
}

/**
 * The notice card centred over the parent; touches underneath are blocked while it shows.
 */
@Composable
fun CoreProminentNoticeOverlay(state: CoreProminentNoticeUiState, modifier: Modifier = Modifier) {
    val background = when (state.type) {
        CoreProminentNoticeType.SUCCESS -> Color(0xF02E7D32)
        CoreProminentNoticeType.WARNING -> Color(0xF0E67E22)
        CoreProminentNoticeType.ERROR -> Color(0xF0C62828)
        CoreProminentNoticeType.INFO -> Color(0xF0303642)
    }
    // Keying pointerInput on the id restarts the touch handler for each new notice.
    Box(
        modifier = modifier.fillMaxSize().pointerInput(state.id) { consumePointerEvents() },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = sdp(900))
                .background(background, RoundedCornerShape(sdp(16)))
                .padding(horizontal = sdp(40), vertical = sdp(28)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = state.message,
                color = Color.White,
                fontSize = ssp(28),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Shows the prominent notice for its remaining duration, then dismisses it.
internal suspend fun MutableState<Long?>.hideAt(notice: CoreProminentNoticeUiState?) {
    value = null
    val currentNotice = notice ?: return
    // Time counts from shownAtElapsedRealtime, not from when this coroutine started, so a host
    // that starts late shows only what is left. For example, a notice shown 30 ms ago with a 2000
    // ms duration waits 50 ms, then shows for about 1920 ms.
    var elapsedMs = SystemClock.elapsedRealtime() - currentNotice.shownAtElapsedRealtime
    val initialDelayMs = (80L - elapsedMs).coerceAtLeast(0L)
    if (initialDelayMs > 0L) {
        delay(initialDelayMs)
        elapsedMs = SystemClock.elapsedRealtime() - currentNotice.shownAtElapsedRealtime
    }
    // A notice whose duration has already run out is cleared without ever becoming visible.
    if (elapsedMs >= currentNotice.durationMillis) {
        clear(currentNotice.id)
        return
    }
    value = currentNotice.id
    val remainingDurationMs = (currentNotice.durationMillis - elapsedMs).coerceAtLeast(0L)
    if (remainingDurationMs > 0L) {
        delay(remainingDurationMs)
    }
    clear(currentNotice.id)
}

/**
 * Retries compareAndSet until it wins, and removes the notice only if it still has this id, so a
 * newer notice posted meanwhile stays.
 */
private fun clear(id: Long) {
    val mutableNoticeState = CoreProminentNoticeManager.mutableNoticeState
    while (true) {
        val current = mutableNoticeState.value
        if (mutableNoticeState.compareAndSet(current, if (current?.id == id) null else current)) {
            break
        }
    }
}
