/*
 * Private helpers behind the settings page's background jobs: frame-by-frame boot timing logs, a
 * magnifier spring animation, a pointer-event timeout, a pre-fling dispatch, delayed sync-state
 * clearing, a minute-aligned clock flow, an update start countdown, a logged retry wait and
 * completion of a pending QRIS payment. The file-level suppression lets this code reach Compose
 * internals such as MagnifierSpringSpec, PointerEventHandlerCoroutine and
 * AndroidViewHolder.dispatcher. Each helper suspends or composes on its own; the only shared state
 * they touch is the external update gate, progress value and payment preferences.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.text.selection.MagnifierSpringSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl.PointerEventHandlerCoroutine
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.viewinterop.AndroidViewHolder
import com.selvero.xyxpos.ad.ui.AdMainActivity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateProgress
import com.selvero.xyxpos.core.update.CoreAppUpdateProgressSnapshot
import com.selvero.xyxpos.core.update.CoreAppUpdateStartGate
import com.selvero.xyxpos.core.update.CoreAppUpdateStartIdentity
import com.selvero.xyxpos.core.util.OrderUtil
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 依次等待三帧，记录设置页外壳、导航和内容的可交互耗时，并逐步推进渲染阶段。
 */
@Composable
private fun reportInteractiveTiming(traceStartMs: Long, interactiveStage: MutableIntState) {
    // Keyed on traceStartMs, so the effect restarts only for a new trace; each withFrameNanos
    // waits one frame, so the three costs come from successive frames, and the stage is raised to
    // 1, then 2, but not past 2.
    LaunchedEffect(traceStartMs) {
        withFrameNanos {}
        val shellInteractiveCost = SystemClock.elapsedRealtime() - traceStartMs
        CoreLogger.d(TAG_BOOT, "setting_shell_interactive cost=${shellInteractiveCost}ms")
        interactiveStage.intValue = 1
        withFrameNanos {}
        val navigationInteractiveCost = SystemClock.elapsedRealtime() - traceStartMs
        CoreLogger.d(TAG_BOOT, "setting_navigation_interactive cost=${navigationInteractiveCost}ms")
        interactiveStage.intValue = 2
        withFrameNanos {}
        val contentInteractiveCost = SystemClock.elapsedRealtime() - traceStartMs
        CoreLogger.d(TAG_BOOT, "setting_content_interactive cost=${contentInteractiveCost}ms")
    }
}

private suspend fun Animatable<Offset, AnimationVector2D>.animateMagnifierToCurrent(position: Offset) {
    val targetPosition = position
    // animateTo on an Animatable cancels any animation already running, so repeated calls retarget
    // the magnifier rather than queue.
    animateTo(targetPosition, MagnifierSpringSpec)
}

private suspend fun PointerEventHandlerCoroutine<*>.expirePointerEvent(timeout: Long) {
    val timeoutToCancelInMillis = 8L
    // The wait is split so the two delays total exactly timeout: 500 gives 492 then 8 ms; for
    // timeouts under 8 the first delay is non-positive and returns at once, leaving only 8 ms.
    val remainingTimeMillis = timeout - timeoutToCancelInMillis
    delay(remainingTimeMillis)
    delay(timeoutToCancelInMillis)
    // The safe call means nothing is resumed when no pointer event is being awaited.
    pointerAwaiter?.resumeWithException(PointerEventTimeoutCancellationException(timeout))
}

private suspend fun AndroidViewHolder.dispatchPreFlingFromHolder(velocity: Velocity) {
    dispatcher.dispatchPreFling(velocity)
}

private suspend fun AdMainActivity.clearSyncStateAfterDelay(
    delayMs: Long
) {
    // If the coroutine is cancelled during the delay, syncState is left unchanged.
    delay(delayMs)
    syncState = null
}

/**
 * 按系统时钟的整分钟边界发出当前时间戳：每次发出后等待到下一个整分钟再发出。
 */
private fun shopClockMinuteTick(): Flow<Long> {
    // Cold flow: each collector runs its own loop and gets its first value immediately.
    return flow {
        val oneMinuteMs = 60_000L
        while (currentCoroutineContext().isActive) {
            val currentTimeMs = System.currentTimeMillis()
            emit(currentTimeMs)
            // floorMod keeps the offset non-negative; at 125_300 ms it is 5_300, so the delay is
            // 54_700 and the next emit lands at 180_000; exactly on a boundary the delay is a full
            // minute.
            val msIntoMinute = Math.floorMod(currentTimeMs, oneMinuteMs)
            val delayToNextMinuteBoundary = oneMinuteMs - msIntoMinute
            delay(delayToNextMinuteBoundary)
        }
    }
}

private suspend fun updateStartGate(identity: CoreAppUpdateStartIdentity, deadlineAt: Long) {
    // Leaves without starting if another identity becomes pending or this one is already
    // authorized.
    while (CoreAppUpdateStartGate.pending == identity && CoreAppUpdateStartGate.authorized != identity) {
        val remainingDelayMs = deadlineAt - SystemClock.elapsedRealtime()
        if (remainingDelayMs <= 0L) {
            CoreAppUpdateStartGate.start(identity)
            return
        }
        CoreAppUpdateProgress.current.value =
            CoreAppUpdateProgressSnapshot((remainingDelayMs + 999L).floorDiv(1_000L).toInt(), 6)
        // Sleeps at most one second so the countdown refreshes each second and the deadline is
        // rechecked promptly.
        delay(minOf(remainingDelayMs, 1_000L))
    }
}

private suspend fun logRetryAfter(reason: String, waitMs: Long) {
    CoreLogger.i("DeviceBackendHostReporter", "后台 Host 接口将在 ${waitMs}ms 后重试 reason=$reason")
    delay(waitMs)
}

private suspend fun completeQrisPending(session: QrisPendingSession, orderId: Long) {
    val shopId = session.shopId
    // Throws IllegalArgumentException when the payment id is null or any of the three ids is not
    // positive.
    val paymentId = requireNotNull(session.remotePayment.id)
    require(shopId > 0L && orderId > 0L && paymentId > 0L)
    // The scope token is captured on the caller's context before switching to IO.
    val currentShopScope = ShopDataScope.captureToken()
    val database = CoreDatabaseManager.getDatabase()
    withContext(Dispatchers.IO) {
        OrderUtil.resetRemotePaymentProcessingIo(shopId, orderId, paymentId, currentShopScope, database)
    }
    // Preferences are removed only after the reset succeeds; holding the PayStatus monitor
    // serializes this with other blocks locked on it.
    synchronized(PayStatus) {
        PayStatus.removeFromPreferences(shopId, orderId, paymentId, PayStatus.preferences(shopId))
    }
}
