/*
 * Shows content in a Compose Dialog that forwards dismiss requests and turns off the platform
 * default width, so the content sets its own size.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun PickupDialogHost(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        content()
    }
}
