package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
fun CoreBlockingLoadingDialog(
    message: String,
    indicatorColor: Color
) {
    // The empty dismiss handler ignores back presses and outside taps, so the dialog stays until
    // the caller stops composing it.
    BaseDialog(
        onDismissRequest = {},
        config = BaseDialogConfig(
            maxWidthDp = 480f,
            cornerRadius = 18f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        CoreBlockingLoadingDialogContent(message, indicatorColor)
    }
}

@Composable
private fun CoreBlockingLoadingDialogContent(
    message: String,
    indicatorColor: Color
) {
    Row(
        modifier = Modifier.padding(horizontal = sdp(36), vertical = sdp(30)),
        horizontalArrangement = Arrangement.spacedBy(sdp(22)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No progress value is given, so the spinner is indeterminate and runs until the dialog
        // leaves composition.
        CircularProgressIndicator(
            modifier = Modifier.size(sdp(42)),
            color = indicatorColor,
            strokeWidth = sdp(4)
        )
        Text(
            text = message,
            color = Color(0xFF344054),
            fontSize = ssp(20),
            fontWeight = FontWeight.Medium
        )
    }
}
