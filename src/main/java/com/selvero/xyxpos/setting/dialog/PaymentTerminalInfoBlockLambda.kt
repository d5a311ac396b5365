/*
 * Wraps a payment terminal info dialog state in a callable composable. Its invoke uses the variant
 * fixed at construction to choose between the styled title text and PaymentTerminalInfoBlock for
 * that state.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState

/**
 * [variant] 0 renders the dialog title text, any other value renders the info block.
 */
internal class PaymentTerminalInfoBlockLambda(
    private val `$state`: PaymentTerminalInfoDialogUiState,
    private val variant: Int = 0,
) {

    @Composable
    operator fun invoke() {
        // The dialog content builds this with the default variant, so the title row shows only the
        // title text.
        when (variant) {
            0 -> Text(
                text = `$state`.title,
                fontSize = 30.ssp(),
                color = Color.Black,
                fontWeight = FontWeight.Companion.SemiBold
            )

            else -> PaymentTerminalInfoBlock(state = `$state`)
        }
    }
}
