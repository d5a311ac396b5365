/*
 * Shows a remote avatar as an Android ImageView inside a Compose Box. The Compose fallback is
 * drawn beneath it until the imageLoaded flag for the current url turns true.
 */
package com.selvero.xyxpos.core.ui.image

import android.widget.ImageView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 圆形远程头像：图片加载成功前（或没有地址时）显示 fallback。
 */
@Composable
fun CoreRemoteAvatarImage(
    imageUrl: String?,
    modifier: Modifier = Modifier,
    fallback: @Composable () -> Unit
) {
    // Reset for every new url, so the fallback shows again while the next image loads.
    val imageLoaded = remember(imageUrl) { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The fallback is placed first, so the ImageView, added later to the same Box, is drawn
        // over it.
        if (!imageLoaded.value) {
            fallback()
        }
        // A null or blank url creates no ImageView, leaving the fallback alone.
        if (!imageUrl.isNullOrBlank()) {
            AndroidView(
                factory = { context -> ImageView(context) },
                modifier = Modifier.fillMaxSize(),
                update = CoreRemoteImageLambda(imageUrl, true, imageLoaded)
            )
        }
    }
}
