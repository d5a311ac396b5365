package com.selvero.xyxpos.core.ui.image

import android.view.View
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Records [model] as the one this view is bound to and says whether it differs from the last
 * one, so a Glide load starts only when the model changed (not on every recomposition).
 */
fun View.markGlideModelIfChanged(model: Any?): Boolean {
    val tag = GlideModelTag(model)
    if (getTag(R.id.core_glide_model_tag) == tag) return false
    setTag(R.id.core_glide_model_tag, tag)
    return true
}
