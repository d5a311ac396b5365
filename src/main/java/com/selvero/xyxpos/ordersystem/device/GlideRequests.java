/*
 * Glide request manager whose builders are all GlideRequest instances. as is the single place that
 * constructs them, and asBitmap, downloadOnly and the load overloads go through it in the base
 * class, which is why their casts hold. Default request options are always stored as a
 * GlideOptions instance.
 */
package com.selvero.xyxpos.ordersystem.device;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Builds the typed builder from this manager's glide and context, with this manager as its
     * owner.
     */
    @Override
    public final RequestBuilder as(Class resourceClass) {
        return new GlideRequest(this.glide, this, resourceClass, this.context);
    }

    @Override
    public final RequestBuilder asBitmap() {
        return (GlideRequest) super.asBitmap();
    }

    @Override
    public final RequestBuilder asDrawable() {
        // Calls as directly with Drawable.class, the type that the base class's load overloads
        // build on.
        return (GlideRequest) as(Drawable.class);
    }

    @Override
    public final RequestBuilder downloadOnly() {
        return (GlideRequest) super.downloadOnly();
    }

    @Override
    public final RequestBuilder load(String str) {
        return (GlideRequest) super.load(str);
    }

    @Override
    public final void setRequestOptions(RequestOptions requestOptions) {
        // Options that are already GlideOptions are stored as given; any other options are applied
        // onto a fresh GlideOptions so the stored type stays uniform.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }

    @Override
    public final RequestBuilder load(Integer num) {
        return (GlideRequest) super.load(num);
    }

    @Override
    public final RequestBuilder load(Object obj) {
        return (GlideRequest) super.load(obj);
    }
}
