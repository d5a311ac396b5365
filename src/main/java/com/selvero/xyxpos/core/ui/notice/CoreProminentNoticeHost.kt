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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
 * Presents the current prominent notice while [hostId] is the active host, until its duration,
 * counted from when it was shown, has passed.
 */
@Composable
fun CoreProminentNoticeHost(hostId: String, modifier: Modifier = Modifier) {
    val activeHostId by CoreProminentNoticeManager.activeHostId.collectAsStateWithLifecycle()
    val notice by CoreProminentNoticeManager.noticeState.collectAsStateWithLifecycle()
    val current = notice ?: return
    if (activeHostId != hostId) return
    // Keyed by id, so a new notice starts its own countdown.
    key(current.id) {
        var visible by remember {
            mutableStateOf(SystemClock.elapsedRealtime() - current.shownAtElapsedRealtime < current.durationMillis)
        }
        LaunchedEffect(Unit) {
            val remaining = current.durationMillis - (SystemClock.elapsedRealtime() - current.shownAtElapsedRealtime)
            if (remaining > 0L) delay(remaining)
            visible = false
        }
        if (visible) {
            CoreProminentNoticeOverlay(current, modifier)
        }
    }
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
    Box(
        modifier = modifier.pointerInput(state.id) { consumePointerEvents() },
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
