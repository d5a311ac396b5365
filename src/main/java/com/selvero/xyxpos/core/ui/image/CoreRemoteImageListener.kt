/*
 * Glide listener that copies each request's outcome into a Compose state flag: false on failure,
 * true once a resource is ready.
 */
package com.selvero.xyxpos.core.ui.image

import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class CoreRemoteImageListener(private val imageLoaded: MutableState<Boolean>) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        imageLoaded.value = false
        // Returning false lets Glide carry on and show the error drawable on the target itself.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        imageLoaded.value = true
        // False here lets Glide deliver the resource to the target as usual.
        return false
    }
}
