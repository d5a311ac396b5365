package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

/**
 * Icon button of a dialog header: the icon centred on a filled box of the caller's size and shape
 * (set through [modifier]), the whole box taking the tap.
 */
@Composable
fun CoreActionIconButton(
    imageVector: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color,
    contentColor: Color,
    iconSize: Dp,
) {
    Box(
        modifier = modifier
            .background(containerColor)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = contentColor,
        )
    }
}

/** Thin line between a dialog's header, list and footer; the colour of the dialog content divider. */
@Composable
fun CoreDialogDivider() {
    HorizontalDivider(color = Color(0xFFE4E4E4))
}
