/*
 * Lays out the payment terminal info dialog body as a callable object whose invoke switches on a
 * variant fixed at construction. Variant 0 draws a white rounded surface 720 sdp wide. Inside it,
 * a new instance with variant 2 lays out a column: a title row with a dismiss action, the info
 * block, and a right-aligned button. The title row and the button both call the same onDismiss
 * callback.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState

/**
 * Content of the payment terminal info dialog.
 * [variant] 0 renders the dialog surface, 1 renders the whole dialog again,
 * any other value renders the surface's inner column.
 */
internal class PaymentTerminalInfoDialogContentLambda(
    private val variant: Int,
    private val `$onDismiss`: () -> Unit,
    private val `$state`: PaymentTerminalInfoDialogUiState,
) {

    @Composable
    operator fun invoke() {
        when (variant) {
            0 -> Surface(
                modifier = Modifier.width(720.sdp()),
                shape = RoundedCornerShape(16.sdp()),
                color = Color.White,
            ) {
                // The nested instance gets the same callback and state, so the surface and its
                // column always show one dialog.
                PaymentTerminalInfoDialogContentLambda(2, `$onDismiss`, `$state`)()
            }

            // PaymentTerminalInfoDialog takes state first and the callback second, the reverse of
            // this constructor's order.
            1 -> PaymentTerminalInfoDialog(`$state`, `$onDismiss`)

            else -> {
                // Both padding and fillMaxWidth start from this bare Modifier, so the column's
                // padding does not carry over to the row.
                val modifier: Modifier.Companion = Modifier.Companion
                Column(
                    modifier = modifier.padding(32.sdp()),
                    verticalArrangement = Arrangement.spacedBy(20.sdp()),
                    horizontalAlignment = Alignment.Companion.Start,
                ) {
                    // The title row gets a default-variant block lambda, so it shows only the
                    // title; the info block comes as the next child, 20 sdp below.
                    CoreDialogTitleRow(
                        onDismiss = `$onDismiss`,
                        content = { PaymentTerminalInfoBlockLambda(`$state`)() },
                    )
                    PaymentTerminalInfoBlock(state = `$state`)
                    // The full-width row with End arrangement pushes its single button to the
                    // right edge.
                    Row(
                        modifier = modifier.fillMaxWidth(1.0f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Companion.CenterVertically,
                    ) {
                        val textResId = R.string.core_common_got_it
                        PaymentTerminalDialogButton(
                            text = stringResource(textResId),
                            onClick = `$onDismiss`
                        )
                    }
                }
            }
        }
    }
}
