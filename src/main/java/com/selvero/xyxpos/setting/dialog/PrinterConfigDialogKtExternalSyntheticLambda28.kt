/*
 * Renders a single line of text in one of three styles chosen by classId, with code used as a text
 * alignment or passed through.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.diningqueue.QueueDetailLine

internal class PrinterConfigDialogKtExternalSyntheticLambda28(
    private val classId: Int,
    private val text: String,
    private val code: Int
) {
    @Composable
    operator fun invoke(): Unit {
        when (classId) {
            // Grey full-width text at 22.ssp() with a 30.ssp() line height; a code that matches no
            // TextAlign falls back to Unspecified.
            0 -> Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF9CA3AF),
                fontSize = 22.ssp(),
                // TextAlign has no public Int constructor, so it is looked up by its underlying value
                textAlign = TextAlign.values().firstOrNull { it.hashCode() == code } ?: TextAlign.Unspecified,
                lineHeight = 30.ssp()
            )

            // Here code goes first and text second; any id other than 0 and 1 drops code entirely.
            1 -> QueueDetailLine(code, text)
            else -> PrinterInfoLabel(text)
        }
    }
}
