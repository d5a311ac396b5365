/*
 * Builds the padding used inside a dialog's content: 24 scaled units on the start and end, and 8
 * on the top and bottom.
 */
@file:JvmName("CloseableKt")

package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
fun contentPadding(): PaddingValues {
    val horizontal = sdp(24f)
    val vertical = sdp(8f)
    return PaddingValues(
        start = horizontal,
        end = horizontal,
        top = vertical,
        bottom = vertical
    )
}
