/*
 * Glide request builder that redeclares the fluent option, listener and load methods so that each
 * call keeps the chain typed as GlideRequest. Every method hands its work to the Glide base class
 * and casts the result. The casts hold because the base returns either this instance or a clone of
 * it, and a clone keeps the runtime class. GlideRequests.as creates these builders, so all options
 * set on one chain build up on the same builder until it is used.
 */
package com.selvero.xyxpos.ordersystem.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public final class GlideRequest extends RequestBuilder {
    public GlideRequest(Glide glide, RequestManager requestManager, Class cls, Context context) {
        super(glide, requestManager, cls, context);
    }

    /**
     * Adds a listener alongside any already registered, whereas listener below replaces the
     * earlier ones with the given listener.
     */
    @Override
    public final RequestBuilder addListener(RequestListener requestListener) {
        return (GlideRequest) super.addListener(requestListener);
    }

    @Override
    public final RequestBuilder apply(BaseRequestOptions baseRequestOptions) {
        return (GlideRequest) super.apply(baseRequestOptions);
    }

    @Override
    public final RequestBuilder clone() {
        return (GlideRequest) super.clone();
    }

    /**
     * Sets the resource class that Glide decodes to, and returns the chain as a GlideRequest.
     */
    @Override
    public final BaseRequestOptions decode(Class cls) {
        return (GlideRequest) super.decode(cls);
    }

    /**
     * Chooses which disk cache layers the load may read and write.
     */
    @Override
    public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public final BaseRequestOptions dontAnimate() {
        return (GlideRequest) super.dontAnimate();
    }

    @Override
    public final BaseRequestOptions dontTransform() {
        return (GlideRequest) super.dontTransform();
    }

    /**
     * Goes through this class's own set override with DownsampleStrategy.OPTION rather than the
     * base downsample method, so the value is stored as an ordinary option and cast by set.
     */
    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequest) set(DownsampleStrategy.OPTION, downsampleStrategy);
    }

    /**
     * Drawable shown when the load fails; an overload that takes a resource id appears further
     * down.
     */
    @Override
    public final BaseRequestOptions error(Drawable colorDrawable) {
        return (GlideRequest) super.error(colorDrawable);
    }

    @Override
    public final BaseRequestOptions fitCenter() {
        return (GlideRequest) super.fitCenter();
    }

    /**
     * Replaces any earlier listeners with this one listener; use addListener to keep them.
     */
    @Override
    public final RequestBuilder listener(RequestListener requestListener) {
        return (GlideRequest) super.listener(requestListener);
    }

    /**
     * Object, String and File models go straight to the base's generic load (loadGeneric); the
     * Integer overload adds the base's resource signature.
     */
    @Override
    public final RequestBuilder load(Object obj) {
        return (GlideRequest) super.load(obj);
    }

    /**
     * Marks these options as locked and returns this same instance; it makes no copy.
     */
    @Override // com.bumptech.glide.request.BaseRequestOptions
    public final BaseRequestOptions lock() {
        return (GlideRequest) super.lock();
    }

    /**
     * When true, a load that finds no cached copy fails instead of fetching the source.
     */
    @Override
    public final BaseRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideRequest) super.onlyRetrieveFromCache(flag);
    }

    /**
     * The optional* transforms are registered as not required, so a resource type they cannot
     * handle is left untransformed instead of making the request fail.
     */
    @Override
    public final BaseRequestOptions optionalCenterCrop() {
        return (GlideRequest) super.optionalCenterCrop();
    }

    @Override
    public final BaseRequestOptions optionalCenterInside() {
        return (GlideRequest) super.optionalCenterInside();
    }

    @Override
    public final BaseRequestOptions optionalFitCenter() {
        return (GlideRequest) super.optionalFitCenter();
    }

    /**
     * Fixes the target size in pixels, for example 200 by 100, instead of taking the size from the
     * view.
     */
    @Override
    public final BaseRequestOptions override(int width, int height) {
        return (GlideRequest) super.override(width, height);
    }

    /**
     * Drawable shown while the load is in progress; an overload that takes a resource id appears
     * further down.
     */
    @Override
    public final BaseRequestOptions placeholder(Drawable colorDrawable) {
        return (GlideRequest) super.placeholder(colorDrawable);
    }

    @Override
    public final BaseRequestOptions priority(Priority priority) {
        return (GlideRequest) super.priority(priority);
    }

    /**
     * Every typed option, including the downsample strategy above, ends up here and comes back
     * cast to GlideRequest.
     */
    @Override
    public final BaseRequestOptions set(Option option, Object obj) {
        return (GlideRequest) super.set(option, obj);
    }

    /**
     * The key becomes part of the cache key, so a different signature skips entries cached under
     * the old one.
     */
    @Override
    public final BaseRequestOptions signature(Key key) {
        return (GlideRequest) super.signature(key);
    }

    /**
     * True bypasses the memory cache for this request only; disk caching is still governed by
     * diskCacheStrategy.
     */
    @Override
    public final BaseRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequest) super.skipMemoryCache(skip);
    }

    @Override
    public final BaseRequestOptions theme(Resources.Theme theme) {
        return (GlideRequest) super.theme(theme);
    }

    /**
     * The base passes true as isRequired to its two-argument transform; the result is cast back
     * onto this chain.
     */
    @Override
    public final BaseRequestOptions transform(Transformation bitmapTransformation) {
        return (GlideRequest) super.transform(bitmapTransformation);
    }

    @Override
    public final BaseRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequest) super.useAnimationPool(flag);
    }

    @Override
    public final BaseRequestOptions error(int resourceId) {
        return (GlideRequest) super.error(resourceId);
    }

    @Override
    public final BaseRequestOptions placeholder(int resourceId) {
        return (GlideRequest) super.placeholder(resourceId);
    }

    @Override
    public final RequestBuilder load(Integer num) {
        return (GlideRequest) super.load(num);
    }

    @Override
    public final RequestBuilder load(String str) {
        return (GlideRequest) super.load(str);
    }

    @Override
    public final RequestBuilder load(File file) {
        return (GlideRequest) super.load(file);
    }
}
