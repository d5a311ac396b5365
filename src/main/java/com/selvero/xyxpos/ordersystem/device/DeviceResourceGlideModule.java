/*
 * Glide module that, while Glide builds its registry, sends every GlideUrl-to-InputStream load
 * through CoreDownloadModelLoader's ResourceLoaderFactory.
 */
package com.selvero.xyxpos.ordersystem.device;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.selvero.xyxpos.core.download.CoreDownloadModelLoader;

import java.io.InputStream;

public final class DeviceResourceGlideModule extends AppGlideModule {
    /**
     * replace drops every earlier loader for this model and data pair instead of appending, so no
     * other loader is left for GlideUrl.
     */
    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        // 用自定义的 URL 加载工厂替换 Glide 默认注册项。
        registry.replace(GlideUrl.class, InputStream.class, new CoreDownloadModelLoader.ResourceLoaderFactory());
    }
}
