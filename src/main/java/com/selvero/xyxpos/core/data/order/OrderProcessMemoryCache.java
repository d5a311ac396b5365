package com.selvero.xyxpos.core.data.order;

import java.util.LinkedHashMap;

public final class OrderProcessMemoryCache {
    // Access-ordered map, so iteration runs from least to most recently used.
    public static final LinkedHashMap entries = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Singleton; entries is static, so every user shares one map.
     */
    public static final OrderProcessMemoryCache INSTANCE = new OrderProcessMemoryCache();
}
