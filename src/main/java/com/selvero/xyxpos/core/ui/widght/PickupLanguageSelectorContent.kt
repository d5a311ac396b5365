/*
 * Wraps one call to PickupLanguageSelector as a composable function object. It captures the
 * selected value, selection callback, modifier, enabled flag and text style so the selector can be
 * passed as content.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupLanguageSelector

class PickupLanguageSelectorContent(
    private val value: String,
    private val onSelected: (String) -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val textStyle: TextStyle,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // The composer and changed arguments are not passed on.
        PickupLanguageSelector(value, onSelected, modifier, enabled, textStyle)
    }
}
