/*
 * Callable that loads a remote image into an ImageView with Glide. It always sets center crop. A
 * request starts only when the guard allows it. Each request uses transparent placeholder and
 * error drawables, no animation and an optional circle crop, and a listener writes the outcome
 * into the shared Compose flag.
 */
package com.selvero.xyxpos.core.ui.image

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.compose.runtime.MutableState
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class CoreRemoteImageLambda(
    private val url: String,
    private val circle: Boolean,
    private val imageLoaded: MutableState<Boolean>
) : (ImageView) -> Unit {
    override fun invoke(imageView: ImageView): Unit = imageView.run {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // Only start a new Glide request when the url or the crop mode changed.
        if (markGlideModelIfChanged(CoreRemoteImageRequestKey(url, circle))) {
            // Cleared first so readers never see the previous image's loaded flag while the new
            // request runs.
            imageLoaded.value = false
            val placeholder = ColorDrawable(Color.TRANSPARENT)
            var options = RequestOptions()
                .dontAnimate()
                .placeholder(placeholder)
                .error(placeholder)
            if (circle) {
                options = options.circleCrop()
            }
            // resolve may hand Glide a local File instead of the url when the transferred-image
            // index is current.
            Glide.with(this)
                .load(CoreTransferredImages.resolve(url))
                .apply(options)
                .listener(CoreRemoteImageListener(imageLoaded))
                .into(this)
        }
    }
}
