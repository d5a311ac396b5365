package com.selvero.xyxpos.ordersystem.device;

import android.content.Context;

import androidx.core.os.HandlerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.stream.UrlLoader$StreamFactory;

/**
 * Glide module: registerComponents runs while Glide builds its registry, before any load.
 */
public final class DeviceResourceGlideModule extends HandlerCompat {
    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        // 用自定义的 URL 加载工厂替换 Glide 默认注册项。
        registry.replace(new UrlLoader$StreamFactory(1));
    }
}
