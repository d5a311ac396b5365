/*
 * Shows the top bar's business-day label in a platform TextView inside Compose. The composable
 * builds the label text and a pixel text size. The AndroidView factory creates the view, and
 * update applies the size, colour and text again whenever they change.
 */
@file:JvmName("CloseableKt")

package com.selvero.xyxpos.core.ui.topbar

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
fun PosTopBarDateClock(
    compact: Boolean,
    backgroundArgb: Int,
    dateText: @Composable () -> String?
) {
    // A null date is shown as "--".
    val date = dateText() ?: "--"
    // The label is the localized prefix, a space, then the date, so a null date reads as the
    // prefix followed by "--".
    val label = "${stringResource(R.string.core_business_day)} $date"
    // The size is converted to pixels because update sets it with COMPLEX_UNIT_PX.
    val dateTextSize = with(LocalDensity.current) { ssp(26).toPx() }
    val modifier = Modifier.height(sdpAtLeast(if (compact) 24f else 48f, 64))
    AndroidView(
        factory = remember(backgroundArgb, dateTextSize) {
            { context: Context -> PosTopBarBusinessDateLambda0(backgroundArgb, dateTextSize).invoke(context) as TextView }
        },
        modifier = modifier,
        update = remember(label, dateTextSize, backgroundArgb) {
            { textView: TextView ->
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize)
                textView.setTextColor(backgroundArgb)
                // Setting the text only when it differs avoids resetting the same string on every
                // update pass.
                if (textView.text?.toString() != label) {
                    textView.text = label
                }
            }
        }
    )
}
