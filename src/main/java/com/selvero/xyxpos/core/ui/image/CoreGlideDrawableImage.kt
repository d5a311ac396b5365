package com.selvero.xyxpos.core.ui.image

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide

/**
 * An image that Glide loads from [model] (a URL or an android.resource URI) into an ImageView,
 * fitted inside the bounds on [backgroundColor].
 */
@Composable
fun CoreGlideDrawableImage(
    model: String,
    modifier: Modifier,
    contentDescription: String?,
    backgroundColor: Color,
) {
    AndroidView(
        factory = { context ->
            ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        },
        modifier = modifier.background(backgroundColor),
        update = { view ->
            view.contentDescription = contentDescription
            Glide.with(view).load(model).into(view)
        },
    )
}
