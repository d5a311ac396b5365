package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.selvero.xyxpos.ordersystem.device.GlideRequests;

/**
 * What Glide's annotation processor writes beside {@link GeneratedAppGlideModuleImpl}: every request
 * manager is the generated {@link GlideRequests}. (The first commit merged the same build method into
 * pending/retrofit2/adapter/rxjava2/AppResult.kt.)
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
