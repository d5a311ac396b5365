/*
 * Holds one shared, lazily built Retrofit client for the system-config API.
 */
package com.selvero.xyxpos.core.data.systemconfig;

import com.selvero.xyxpos.core.network.CoreNetwork;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class SystemConfigRemoteRepository {
    /**
     * Built on the first getValue() call against the default config's base URL; later calls return
     * that same instance.
     */
    public static final Lazy<SystemConfigApiService> apiService =
            LazyKt.lazy(() -> CoreNetwork.Companion.createService(
                    SystemConfigApiService.class, CoreNetwork.Companion.getDefaultConfig().getDefaultBaseUrl()));
}
