package com.selvero.xyxpos.core.ui.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * An image that Glide loads from [model] (a URL, resolved to its transferred local file when there
 * is one, or an android.resource URI) into a [GlideDrawableDrawingState] through the composable's
 * Glide target, drawn on a canvas; the area shows [backgroundColor] until the drawable arrives.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun CoreGlideDrawableImage(
    model: String,
    modifier: Modifier,
    contentDescription: String?,
    backgroundColor: Color,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val state = remember { GlideDrawableDrawingState() }
    val measured = remember { mutableStateOf(IntSize.Zero) }
    DisposableEffect(model, measured.value) {
        // With no measured size yet nothing loads.
        if (measured.value.width > 0 && measured.value.height > 0) {
            val manager = Glide.with(context)
            // The drawing state takes the lifecycle's started flag before the load begins.
            state.setStarted(lifecycle.currentState >= Lifecycle.State.STARTED)
            val target = `CoreGlideDrawableImageKt$CoreGlideDrawableImage$2$1$target$1`(state, measured.value.width, measured.value.height)
            val options = RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .encodeFormat(Bitmap.CompressFormat.PNG)
            manager.load(CoreTransferredImages.resolve(model)).apply(options).into(target as Target<Drawable>)
            // Clearing the target hands the drawable back (onLoadCleared replaces it with null).
            onDispose { manager.clear(target) }
        } else {
            onDispose { }
        }
    }
    Canvas(
        modifier
            .onSizeChanged { measured.value = it }
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
    ) {
        // Read so that the canvas redraws when the drawable invalidates itself.
        state.drawVersion
        val drawable = state.drawable
        if (drawable == null) {
            drawRect(backgroundColor)
        } else {
            drawable.setBounds(0, 0, size.width.toInt(), size.height.toInt())
            drawable.draw(drawContext.canvas.nativeCanvas)
        }
    }
}
