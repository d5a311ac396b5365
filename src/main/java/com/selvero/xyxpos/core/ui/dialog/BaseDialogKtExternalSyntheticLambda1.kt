/*
 * Provides one single-argument function chosen by classId: 0 fades and scales a graphics layer
 * from the state's number, 1 builds a white TextClock for the state's time zone, and any other
 * value compares the state's card style with the argument by identity.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.content.Context
import android.graphics.Color
import android.widget.TextClock
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyle

// Shared Function1 body for several lambdas, selected by classId.
class BaseDialogKtExternalSyntheticLambda1(
    private val state: State<*>,
    private val classId: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> {
            (p1 as GraphicsLayerScope).apply {
                alpha = (state.value as Number).toFloat()
                // Scale runs from 0.985 at value 0 to about 1.0 at value 1, so 0.5 gives alpha 0.5
                // and scale about 0.9925.
                val scale = (state.value as Number).toFloat() * 0.014999986f + 0.985f
                scaleX = scale
                scaleY = scale
            }
            Unit
        }
        1 -> TextClock(p1 as Context).apply {
            timeZone = state.value as String
            // Both formats are HH:mm, so the clock shows 24-hour time whatever the device's
            // 12/24-hour setting.
            format12Hour = "HH:mm"
            format24Hour = "HH:mm"
            setTextColor(Color.WHITE)
        }
        else -> (state.value as AppMenuCardStyle) === (p1 as AppMenuCardStyle)
    }
}
