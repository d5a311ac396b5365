/*
 * Consumes every pointer change on the Initial pass, before descendants see it, and loops until
 * the surrounding coroutine is cancelled.
 */
package com.selvero.xyxpos.core.ui.notice

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.consumePointerEvents() {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { change -> change.consume() }
        }
    }
}
