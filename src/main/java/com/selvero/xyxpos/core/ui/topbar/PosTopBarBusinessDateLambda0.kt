/*
 * Builds the business-date TextView from a Context when called, using the colour and pixel size
 * captured at construction.
 */
package com.selvero.xyxpos.core.ui.topbar

import android.content.Context
import android.text.TextUtils
import android.widget.TextView

/**
 * Creates the single-line, vertically centred TextView used for the business date.
 */
class PosTopBarBusinessDateLambda0(
    @JvmField val textColor: Int,
    @JvmField val textSizePx: Float,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        val context = p1 as Context
        val textView = TextView(context)
        textView.setTextColor(textColor)
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so textSizePx is applied as raw pixels without
        // font scaling.
        textView.setTextSize(0, textSizePx)
        textView.setSingleLine(true)
        textView.setIncludeFontPadding(false)
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.gravity = 16
        return textView
    }
}
