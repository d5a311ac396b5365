/*
 * A fixed-size Glide target that forwards each load event into a GlideDrawableDrawingState:
 * onStart marks it started, a ready resource replaces its drawable, and a failure or clear
 * replaces it with null.
 */
package com.selvero.xyxpos.core.ui.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class CoreGlideDrawableImageKt$CoreGlideDrawableImage$2$1$target$1 extends CustomTarget {
    public final /* synthetic */ GlideDrawableDrawingState $holder;

    public CoreGlideDrawableImageKt$CoreGlideDrawableImage$2$1$target$1(GlideDrawableDrawingState holder, int width, int height) {
        super(width, height);
        this.$holder = holder;
    }

    @Override
    public final void onLoadCleared(Drawable drawable) {
        // Glide may reuse or recycle a cleared resource, so the holder must stop drawing it here.
        this.$holder.replace(null);
    }

    @Override
    public final void onLoadFailed(Drawable drawable) {
        this.$holder.replace(null);
    }

    @Override
    public final void onResourceReady(Object resource, Transition transition) {
        this.$holder.replace((Drawable) resource);
    }

    @Override
    public final void onStart() {
        this.$holder.setStarted(true);
    }
}
