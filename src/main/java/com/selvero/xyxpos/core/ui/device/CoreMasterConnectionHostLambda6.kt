/*
 * Shows a centered label for an outlined button, loaded from a string resource, with fixed sizes
 * for the two layout modes.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
fun RowScope.CoreMasterConnectionOutlinedButtonContent(labelResId: Int, compact: Boolean) {
    // Compact mode uses 18 on 26 text, and the regular mode uses 36 on 46, keeping line height
    // above font size in both.
    Text(
        stringResource(labelResId),
        fontSize = ssp(if (compact) 18 else 36),
        textAlign = TextAlign.Center,
        lineHeight = ssp(if (compact) 26 else 46),
    )
}
