package com.selvero.xyxpos.core.data.shop;

import com.selvero.xyxpos.core.cache.ShopScopedRevisionCache;
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig;
import com.selvero.xyxpos.core.data.order.OrderSyncBridge;

import java.util.ArrayList;
import kotlin.jvm.functions.Function0;
import java.util.List;

/**
 * 本地运行时配置统一入口。
 *
 * <p>各项配置按 shopId 令牌 + 数据版本失效的短期缓存读取。
 */

public abstract class ShopRuntimeConfigManager {


    public static final ShopScopedRevisionCache scanConfigCache = new ShopScopedRevisionCache();

    public static final ShopScopedRevisionCache stallCache = new ShopScopedRevisionCache();

    public static final ShopScopedRevisionCache cashReceiptAmountCache = new ShopScopedRevisionCache();

    public static final ShopScopedRevisionCache payeeBillCache = new ShopScopedRevisionCache();

    public static final ShopScopedRevisionCache settlementConfigCache = new ShopScopedRevisionCache();


    /**
     * Clears all five caches together, so no cache keeps entries from a scope the others have
     * dropped.
     */
    public static void clear() {
        scanConfigCache.clear();
        stallCache.clear();
        cashReceiptAmountCache.clear();
        payeeBillCache.clear();
        settlementConfigCache.clear();
    }


    public static List scanConfigs() {
        ShopDataScope scope = ShopDataScope.INSTANCE;
        // The token is captured once. It serves both as the cache key and as the loader's input,
        // so a loaded value is filed under the same scope it was read from.
        ShopDataScopeToken token = scope.captureToken();
        // Scan configs are invalidated by the master-data revision alone.
        Function0<Long> revision = () -> OrderSyncBridge.INSTANCE.currentMasterDataRevision();
        ShopDataScopeTask loader = new ShopDataScopeTask(token, 19);
        return (List) scanConfigCache.getOrLoad(token, revision, loader);
    }


    public static OrderSettlementConfig settlementConfig() {
        ShopDataScope scope = ShopDataScope.INSTANCE;
        ShopDataScopeToken token = scope.captureToken();
        ShopDataScopeAction revision = new ShopDataScopeAction(19);
        // Settlement config uses its own revision source, unlike scanConfigs, while still keying
        // on the same captured token.
        ShopDataScopeTask loader = new ShopDataScopeTask(token, 23);
        return (OrderSettlementConfig) settlementConfigCache.getOrLoad(token, revision, loader);
    }


    /**
     * Keeps only entries whose source matches, in their original order. Each call returns a new
     * list, which is empty if nothing matches.
     */
    public static ArrayList scanConfigs(ShopScanConfigSource source) {
        Iterable configs = scanConfigs();
        ArrayList result = new ArrayList<>();

        for (Object element : configs) {
            // Every element is cast to ShopScanConfigEntity, so any other type throws
            // ClassCastException.
            String configSource = ((ShopScanConfigEntity) element).source;
            if (ShopScanConfigSource.fromValue(configSource) == source) {
                result.add(element);
            }
        }

        return result;
    }
}
