/*
 * Supplies the callbacks that create and refresh Android text views in the top bar: id 0 builds a
 * TextClock from a Context, id 1 refreshes that clock, and any other id refreshes a plain TextView
 * with fixed text. Both constructors fill the same three slots, color, size and either a time zone
 * state or a string, and invoke casts them back by id.
 */
package com.selvero.xyxpos.core.ui.topbar

import android.content.Context
import android.text.TextUtils
import android.widget.TextClock
import android.widget.TextView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class PosPageScaffoldKtExternalSyntheticLambda10 : Function1<Any?, Any?> {
    /**
     * The clock constructor takes the id from its caller, 0 to create and 1 to update; the text
     * constructor always sets 2, which falls into the else branch.
     */
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$2`: Any?
    @JvmField val `f$1`: Float
    @JvmField val `f$0`: Int

    constructor(textSize: Float, textColor: Int, text: String) {
        `$r8$classId` = 2
        `f$2` = text
        `f$1` = textSize
        `f$0` = textColor
    }

    constructor(textColor: Int, textSize: Float, timeZoneState: MutableState<*>, classId: Int) {
        `$r8$classId` = classId
        `f$0` = textColor
        `f$1` = textSize
        `f$2` = timeZoneState
    }

    override fun invoke(p1: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                // Creates the clock view showing the time in the current time zone.
                val state = `f$2` as State<*>
                val context = p1 as Context
                val textClock = TextClock(context)
                textClock.setTimeZone(state.value as String?)
                // Both the 12- and 24-hour patterns are HH:mm, so the clock shows 24-hour time
                // whatever the device setting, for example 14:05 rather than 2:05.
                textClock.setFormat12Hour("HH:mm")
                textClock.setFormat24Hour("HH:mm")
                textClock.setTextColor(`f$0`)
                textClock.setTextSize(0, `f$1`)
                textClock.setSingleLine(true)
                textClock.setIncludeFontPadding(false)
                textClock.setEllipsize(TextUtils.TruncateAt.END)
                textClock.setGravity(16)
                return textClock
            }
            1 -> {
                // Updates the clock view only where the values have changed.
                val state = `f$2` as State<*>
                val textClock = p1 as TextClock
                // Each property is compared before it is set, so an update pass with unchanged
                // values leaves the view untouched.
                if (textClock.getTimeZone() != state.value as String?) {
                    textClock.setTimeZone(state.value as String?)
                }
                val textColor = `f$0`
                if (textClock.getCurrentTextColor() != textColor) {
                    textClock.setTextColor(textColor)
                }
                val textSize = `f$1`
                if (textClock.getTextSize() != textSize) {
                    textClock.setTextSize(0, textSize)
                }
                return Unit
            }
            else -> {
                val text = `f$2` as String
                val textView = p1 as TextView
                // The current text is compared as a plain String, so styled text with the same
                // characters counts as unchanged.
                if (textView.getText().toString() != text) {
                    textView.setText(text)
                }
                val textSize = `f$1`
                if (textView.getTextSize() != textSize) {
                    textView.setTextSize(0, textSize)
                }
                val textColor = `f$0`
                if (textView.getCurrentTextColor() != textColor) {
                    textView.setTextColor(textColor)
                }
                return Unit
            }
        }
    }
}
