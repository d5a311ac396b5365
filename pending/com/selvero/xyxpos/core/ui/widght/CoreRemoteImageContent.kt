/*
 * Wraps one call to CoreRemoteImage as a composable function object, so the value, modifier, scale
 * type, enabled flag and placeholder can be captured once and passed around as content.
 */
package com.selvero.xyxpos.core.ui.widght

import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class CoreRemoteImageContent(
    private val value: String?,
    private val modifier: Modifier,
    private val scaleType: ImageView.ScaleType,
    private val enabled: Boolean,
    private val placeholder: @Composable (Composer, Int) -> Unit,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // The composer and changed arguments are not forwarded; only the five captured values
        // reach CoreRemoteImage.
        CoreRemoteImage(value, modifier, scaleType, enabled, placeholder)
    }
}
