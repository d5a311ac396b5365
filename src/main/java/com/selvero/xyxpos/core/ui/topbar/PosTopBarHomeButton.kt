/*
 * Draws a round home button for the top bar that calls the caller's onClick on tap. Its icon
 * description comes from a string resource, so screen readers announce the button.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Top-bar button that leaves the page for home: a white home icon on the same translucent round
 * tray as the status chips.
 */
@Composable
fun PosTopBarHomeButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so both the tray and the touch ripple follow the
    // circle. Alpha 0x26 makes the white tray about 15% opaque.
    Box(
        modifier = modifier
            .size(sdp(64))
            .clip(CircleShape)
            .background(Color(0x26FFFFFF))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the tray's 64 size, leaving an even margin around it.
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = stringResource(R.string.core_top_bar_home),
            tint = Color.White,
            modifier = Modifier.size(sdp(32)),
        )
    }
}
