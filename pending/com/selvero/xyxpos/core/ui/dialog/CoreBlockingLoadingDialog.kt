/*
 * Shows a loading dialog that the user cannot dismiss. BaseDialog supplies a white frame with
 * rounded corners and a capped width. The message and indicator color pass unchanged to
 * CoreBlockingLoadingDialogContent, and the caller controls the dialog's lifetime by whether it
 * composes it.
 */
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

/**
 * Takes no dismiss callback, so only the caller's state can remove the dialog.
 */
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
        // Both arguments reach the content as received; this wrapper adds only the dialog frame.
        CoreBlockingLoadingDialogContent(message, indicatorColor)
    }
}
