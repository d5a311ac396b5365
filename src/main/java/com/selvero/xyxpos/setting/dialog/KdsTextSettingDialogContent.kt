/*
 * Draws a fixed-width white card with a title row, a single-line text field, a warning when the
 * content is empty, and cancel and save buttons. The field reads and writes the caller's
 * MutableState directly. The warning, the save color and whether save fires depend on currentText
 * instead, which is a plain String passed separately. The caller must therefore recompose with
 * currentText kept in step with the field for validation to follow typing. Cancel and the title
 * row both receive onDismiss, and save passes currentText, not text.value, to onConfirm.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.colors
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.ordersystem.advertisement.R

class KdsTextSettingDialogContent(
    private val onDismiss: () -> Unit,
    private val text: MutableState<String>,
    private val currentText: String,
    private val title: String,
    private val trailing: String,
    private val onConfirm: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.width(sdp(900f)),
            shape = RoundedCornerShape(sdp(16)),
            color = Color.White,
        ) {
            Column(
                Modifier.padding(sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(22)),
            ) {
                CoreDialogTitleRow(
                    onDismiss = onDismiss,
                    content = {
                        Text(
                            text = title,
                            color = Color(0xFF212521),
                            fontSize = ssp(28),
                            fontWeight = FontWeight.Bold,
                        )
                    },
                )
                // The corner shape and colors are built here and handed to the field.
                val shape = RoundedCornerShape(sdp(14))
                val textFieldColors = colors()
                // Every keystroke goes straight into the caller's state, with no trimming or
                // length limit here. The label shows the trailing string.
                CoreManagedOutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            text = trailing,
                            fontSize = ssp(24),
                        )
                    },
                    singleLine = true,
                    textStyle =
                        TextStyle(
                            color = Color(0xFF111827),
                            fontSize = ssp(24),
                        ),
                    shape = shape,
                    colors = textFieldColors,
                )
                // isBlank counts whitespace-only input such as "   " as empty, so that input also
                // shows the warning and turns the save button grey.
                if (currentText.isBlank()) {
                    Text(
                        text = stringResource(R.string.setting_content_cannot_be_empty),
                        color = Color(0xFFEF4444),
                        fontSize = ssp(20),
                    )
                }
                // End arrangement places both buttons at the right edge, cancel first and then
                // save. The save click lambda is remembered with currentText and onConfirm as
                // keys, so it is rebuilt only when either changes and always checks the latest
                // text.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KdsTextDialogButton(
                        stringResource(R.string.core_common_cancel),
                        Color(0xFFF3F4F6),
                        Color(0xFF333333),
                        onDismiss,
                    )
                    // The grey background reflects that currentText is blank. The click
                    // does not call onConfirm in that case.
                    KdsTextDialogButton(
                        stringResource(R.string.core_common_save),
                        if (currentText.isBlank()) Color(0xFFE5E7EB) else Color(0xFFFF5C00),
                        Color.White,
                        remember(currentText, onConfirm) { { if (currentText.isNotBlank()) onConfirm(currentText) } },
                    )
                }
            }
        }
    }
}
