/*
 * Binds an ImageView through Glide to a file at the given path, or to the placeholder resource
 * when the path is null. It starts a request only when the model and scale type differ from what
 * markGlideModelIfChanged last recorded.
 */
package com.selvero.xyxpos.core.ui.widght

import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.io.File

class GlideImageBinder(
    private val scaleType: ImageView.ScaleType,
    private val path: String?,
    private val placeholderRes: Int,
) : (ImageView) -> Unit {
    override fun invoke(view: ImageView) {
        // The scale type is set before the change check, so it still applies when no new request
        // is started.
        view.scaleType = scaleType
        val model = path?.let(::File) ?: placeholderRes
        // The key is the pair of model and scale type, so a change to either one alone reloads the
        // image.
        if (view.markGlideModelIfChanged(model to scaleType)) {
            val request = Glide.with(view)
                .load(model)
                .error(R.mipmap.pos_base_bg)
            // File loads skip both the disk and the memory cache, so a file rewritten at the same
            // path is read again. The resource placeholder keeps Glide's default caching.
            if (path != null) {
                request.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            }
            request.into(view)
        }
    }
}
