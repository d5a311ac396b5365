package com.selvero.xyxpos.ordersystem.device;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy$1;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each override narrows the return to GlideOptions so chained calls keep this type. The casts rely
 * on the base returning this instance or a clone of it.
 */
public final class GlideOptions extends RequestOptions {
    @Override
    public final BaseRequestOptions apply(BaseRequestOptions baseRequestOptions) {
        return (GlideOptions) super.apply(baseRequestOptions);
    }

    @Override
    public final BaseRequestOptions autoClone() {
        return (GlideOptions) super.autoClone();
    }

    @Override
    public final BaseRequestOptions circleCrop() {
        return (GlideOptions) super.circleCrop();
    }

    @Override
    public final BaseRequestOptions clone() {
        // Returns an unlocked copy; use it before changing a locked instance.
        return (GlideOptions) super.clone();
    }

    @Override
    public final BaseRequestOptions decode(Class resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    @Override
    public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy$1 diskCacheStrategy) {
        return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public final BaseRequestOptions dontAnimate() {
        return (GlideOptions) super.dontAnimate();
    }

    @Override
    public final BaseRequestOptions dontTransform() {
        return (GlideOptions) super.dontTransform();
    }

    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        // Sets DownsampleStrategy.OPTION directly rather than calling super.downsample.
        return (GlideOptions) set(DownsampleStrategy.OPTION, downsampleStrategy);
    }

    @Override
    public final BaseRequestOptions encodeFormat() {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        return (GlideOptions) super.encodeFormat();
    }

    @Override
    public final BaseRequestOptions error(ColorDrawable drawable) {
        return (GlideOptions) super.error(drawable);
    }

    @Override
    public final BaseRequestOptions error(int resourceId) {
        return (GlideOptions) super.error(resourceId);
    }

    @Override
    public final BaseRequestOptions format() {
        return (GlideOptions) super.format();
    }

    @Override
    public final BaseRequestOptions lock() {
        // After locking, the base rejects further modifying calls on this instance.
        isLocked = true;
        return this;
    }

    @Override
    public final BaseRequestOptions onlyRetrieveFromCache() {
        return (GlideOptions) super.onlyRetrieveFromCache();
    }

    @Override
    public final BaseRequestOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public final BaseRequestOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public final BaseRequestOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override
    public final BaseRequestOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public final BaseRequestOptions placeholder(ColorDrawable drawable) {
        return (GlideOptions) super.placeholder(drawable);
    }

    @Override
    public final BaseRequestOptions placeholder(int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @Override
    public final BaseRequestOptions priority() {
        return (GlideOptions) super.priority();
    }

    @Override
    public final BaseRequestOptions set(Option option, Object value) {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public final BaseRequestOptions signature(Key key) {
        return (GlideOptions) super.signature(key);
    }

    @Override
    public final BaseRequestOptions skipMemoryCache() {
        return (GlideOptions) super.skipMemoryCache();
    }

    @Override
    public final BaseRequestOptions theme(Resources.Theme theme) {
        return (GlideOptions) super.theme(theme);
    }

    @Override
    public final BaseRequestOptions transform(BitmapTransformation transformation) {
        // Passes true as isRequired, so a transformation that cannot apply fails the load instead
        // of being skipped.
        return (GlideOptions) transform(transformation, true);
    }

    @Override
    public final BaseRequestOptions useAnimationPool() {
        return (GlideOptions) super.useAnimationPool();
    }

    /**
     * Overload for RequestOptions; it merges the given options into these, like
     * apply(BaseRequestOptions).
     */
    public final GlideOptions apply(RequestOptions requestOptions) {
        return (GlideOptions) super.apply(requestOptions);
    }
}
