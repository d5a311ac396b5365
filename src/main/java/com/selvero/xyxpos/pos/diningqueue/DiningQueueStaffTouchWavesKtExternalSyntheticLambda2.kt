/*
 * Draws the ripple rings of one staff touch for the current frame, reading the frame clock and the
 * touch's down and up times. Rings are spawned at a fixed interval from touch down and grow to
 * maxRadius over their lifetime. Each live ring is drawn once per wave source whose near and far
 * range it reaches, inside a clip to the draw bounds.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill

internal class DiningQueueStaffTouchWavesKtExternalSyntheticLambda2(
    val touch: DiningQueueStaffTouch,
    val frameTimeMillis: MutableLongState,
    val maxRadius: Float,
    val sources: List<WaveSource>
) : Function1<Any?, Any?> {
    override fun invoke(scope: Any?): Any? {
        val drawScope = scope as DrawScope
        val jCurrentTimeMillis = this.frameTimeMillis.longValue
        val touchWaveStartAt = jCurrentTimeMillis - this.touch.downMillis
        // A negative up time means the finger is still down, which keeps the fade at 1.
        val touchWaveStopAt = (this.touch.`upMillis$delegate` as MutableLongState).longValue
        // After release the waves fade out over 240 ms.
        val touchWaveFade = if (touchWaveStopAt < 0) {
            1.0f
        } else {
            (1.0f - (jCurrentTimeMillis - touchWaveStopAt).toFloat() / 240).coerceIn(0.0f, 1.0f)
        }
        if (touchWaveStartAt >= 0 && touchWaveFade > 0.0f) {
            // A ring starts every 195 ms and lives 1500 ms; only rings still alive are drawn.
            var ring = if (touchWaveStopAt < 0) touchWaveStartAt else minOf(touchWaveStopAt, jCurrentTimeMillis) - this.touch.downMillis
            // After release, spawning stops at the up time. For example, with no release and 1000
            // ms since down, endRing is 1000/195 = 5 and startRing is (1000-1500)/195 = -2 by
            // truncation, clamped to 0, so rings 0 to 5 are visited.
            val endRing = ring / 195L
            var startRing = (touchWaveStartAt - 1500L) / 195L
            if (startRing < 0) startRing = 0L
            val width = drawScope.size.width
            val height = drawScope.size.height
            val drawContext = drawScope.drawContext
            val savedSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipRect(0.0f, 0.0f, width, height, ClipOp.Intersect)
                while (startRing <= endRing) {
                    val index = startRing * 195L
                    var ringAge = (touchWaveStartAt - index).toFloat()
                    val ringProgress = ringAge / 1500f
                    if (ringProgress > 0.0f && ringProgress < 1.0f) {
                        val radius = this.maxRadius * ringProgress
                        // Strength rises linearly over the first 9% of life (135 ms), then falls
                        // as 1 minus progress squared. For example, ring 3 at 1000 ms is 415 ms
                        // old with progress about 0.277, which gives about 0.923 times the release
                        // fade.
                        val strengthFade = (1.0f - ringProgress * ringProgress) * (minOf(ringProgress / 0.09f, 1.0f) * touchWaveFade)
                        for (second in this.sources) {
                            if (radius >= second.near && 0.79f * radius <= second.far) {
                                val position = second.position
                                val drawContext2 = drawScope.drawContext
                                val savedScaleSize = drawContext2.size
                                drawContext2.canvas.save()
                                try {
                                    // Scaling by progress about the source position turns the
                                    // maxRadius circle into one of radius maxRadius times
                                    // progress, matching the radius tested above.
                                    drawContext2.transform.scale(ringProgress, ringProgress, position)
                                    drawScope.drawCircle(second.band, this.maxRadius, second.position, second.strength * strengthFade, Fill)
                                } finally {
                                    drawContext2.canvas.restore()
                                    drawContext2.size = savedScaleSize
                                }
                            }
                        }
                    }
                    if (startRing == endRing) break
                    startRing++
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = savedSize
            }
        }
        return Unit
    }
}
