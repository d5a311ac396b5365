package com.selvero.xyxpos.core.ui.image

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * The picture behind the password and authentication pages: the shared login background, cropped
 * to fill; nothing is drawn until the background store has loaded it.
 */
@Composable
fun CoreAuthenticationBackground(modifier: Modifier = Modifier) {
    val backgroundBitmap = rememberAppBackgroundImage(R.drawable.login_password_bg, 1, 12.dp, 0.dp)
    if (backgroundBitmap != null) {
        Image(
            bitmap = backgroundBitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}
