/*
 * Shows one of two text labels, chosen by the constructor that built the object. The first is a
 * centred single-line auto-size text in a fixed-height padded box. The second is a payment
 * terminal dialog button.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.setting.dialog.PaymentTerminalDialogButton

class SettingScreenLambda49 {
    /**
     * Set to 0 by the two-argument constructor and 1 by the three-argument one; no other value is
     * ever assigned.
     */
    val variant: Int
    val text: String
    val onClick: Function0<*>?

    constructor(text: String, onClick: Function0<*>?) {
        variant = 0
        this.text = text
        this.onClick = onClick
    }

    // The trailing Int only selects the payment terminal dialog button variant.
    constructor(text: String, onClick: Function0<*>?, variantTag: Int) {
        // The value of variantTag is never read; any number yields variant 1.
        variant = 1
        this.text = text
        this.onClick = onClick
    }

    @Composable
    operator fun invoke() {
        // Variant 0 reads onClick only to pick the text colour and never calls it; any other
        // variant wraps it in a lambda that does nothing when onClick is null.
        when (variant) {
            0 -> {
                // Fixed 48 sdp height with 24 sdp horizontal padding, the text centred in it.
                Box(
                    modifier = Modifier.height(48.sdp()).padding(horizontal = 24.sdp()),
                    contentAlignment = Alignment.Center,
                ) {
                    // Greyed-out text when there is no click action.
                    val textColor = if (onClick != null) Color.White else Color(4288455599L)
                    CoreAutoSizeText(
                        text = text,
                        color = textColor,
                        fontSize = 20.ssp(),
                        minFontSize = sspAtLeast(8.0f, 16),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
            else -> PaymentTerminalDialogButton(text) { onClick?.invoke() }
        }
    }
}
