package com.selvero.xyxpos.ordersystem.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy$1;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Request builder whose chaining methods all return GlideRequest. Each override delegates to the
 * base class and casts the result, so a base method that returned any other builder type would
 * throw ClassCastException here.
 */
public final class GlideRequest extends RequestBuilder {
    public GlideRequest(Glide glide, RequestManager requestManager, Class cls, Context context) {
        super(glide, requestManager, cls, context);
    }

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

    @Override
    public final BaseRequestOptions decode(Class cls) {
        return (GlideRequest) super.decode(cls);
    }

    @Override
    public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy$1 diskCacheStrategy) {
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
     * Stores the strategy through this class's own set override rather than super.downsample, so
     * the value goes under DownsampleStrategy.OPTION and the result is still a GlideRequest.
     */
    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequest) set(DownsampleStrategy.OPTION, downsampleStrategy);
    }

    @Override
    public final BaseRequestOptions error(ColorDrawable colorDrawable) {
        return (GlideRequest) super.error(colorDrawable);
    }

    @Override
    public final BaseRequestOptions fitCenter() {
        return (GlideRequest) super.fitCenter();
    }

    @Override
    public final RequestBuilder listener(RequestListener requestListener) {
        return (GlideRequest) super.listener(requestListener);
    }

    /**
     * Object, String and File models go straight to loadGeneric; only the Integer overload calls
     * super.load.
     */
    @Override
    public final RequestBuilder load(Object obj) {
        return (GlideRequest) loadGeneric(obj);
    }

    /**
     * Marks these options as locked and returns this same instance. It does not call the base lock
     * and makes no copy.
     */
    @Override // com.bumptech.glide.request.BaseRequestOptions
    public final BaseRequestOptions lock() {
        this.isLocked = true;
        return this;
    }

    @Override
    public final BaseRequestOptions onlyRetrieveFromCache() {
        return (GlideRequest) super.onlyRetrieveFromCache();
    }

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

    @Override
    public final BaseRequestOptions override(int width, int height) {
        return (GlideRequest) super.override(width, height);
    }

    @Override
    public final BaseRequestOptions placeholder(ColorDrawable colorDrawable) {
        return (GlideRequest) super.placeholder(colorDrawable);
    }

    @Override
    public final BaseRequestOptions priority() {
        return (GlideRequest) super.priority();
    }

    @Override
    public final BaseRequestOptions set(Option option, Object obj) {
        return (GlideRequest) super.set(option, obj);
    }

    @Override
    public final BaseRequestOptions signature(Key key) {
        return (GlideRequest) super.signature(key);
    }

    @Override
    public final BaseRequestOptions skipMemoryCache() {
        return (GlideRequest) super.skipMemoryCache();
    }

    @Override
    public final BaseRequestOptions theme(Resources.Theme theme) {
        return (GlideRequest) super.theme(theme);
    }

    /**
     * Calls the two-argument transform with true instead of super.transform, and casts its result
     * back onto this chain.
     */
    @Override
    public final BaseRequestOptions transform(BitmapTransformation bitmapTransformation) {
        return (GlideRequest) transform(bitmapTransformation, true);
    }

    @Override
    public final BaseRequestOptions useAnimationPool() {
        return (GlideRequest) super.useAnimationPool();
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
        return (GlideRequest) loadGeneric(str);
    }

    @Override
    public final RequestBuilder load(File file) {
        return (GlideRequest) loadGeneric(file);
    }
}
