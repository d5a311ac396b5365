/*
 * Gives static access to shop-scoped runtime configuration, each kind held in its own
 * ShopScopedRevisionCache. A reader captures the current ShopDataScope token and hands the cache
 * that token, a revision supplier and a loader built from the same token. scanConfigs uses
 * masterDataRevision as its revision, while settlementConfig passes a ShopDataScopeAction instead.
 * clear empties all five caches together, and the scanConfigs overload that takes a source narrows
 * the cached list to one source.
 */
package com.selvero.xyxpos.core.data.shop;

import com.selvero.xyxpos.core.cache.ShopScopedRevisionCache;
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;
import androidx.room.RoomOpenHelper$$ExternalSyntheticOutline0;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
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
     * Master-data and settlement-config revisions that invalidate the caches above. OrderSyncBridge
     * advances them (its masterDataRevision and settlementConfigRevision are these counters).
     */
    public static final AtomicLong masterDataRevision = new AtomicLong(0L);

    public static final AtomicLong settlementConfigRevision = new AtomicLong(0L);

    /**
     * Passed by scanConfigs as its revision supplier; it only reads the counter.
     */
    public static long currentMasterDataRevision() {
        return masterDataRevision.get();
    }


    /**
     * Only the caches are emptied; masterDataRevision and settlementConfigRevision keep their
     * values.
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
        // The single captured token serves both as the cache key and as the loader's input, so key
        // and loaded data refer to the same shop and generation.
        ShopDataScopeToken token = scope.captureToken();
        Function0<Long> revision = ShopRuntimeConfigManager::currentMasterDataRevision;
        ShopDataScopeTask loader = new ShopDataScopeTask(token, 19);
        // getOrLoad returns Object, so the result is cast to List here.
        return (List) scanConfigCache.getOrLoad(token, revision, loader);
    }


    /**
     * The loader of {@link #cashReceiptAmountCache}: the cash receipt presets of the shop of token,
     * read from the stored cash denominations.
     */
    public static List loadCashReceiptAmounts(ShopDataScopeToken token) {
        return ShopCashDenominationRepository.INSTANCE.loadPresets(token);
    }


    public static OrderSettlementConfig settlementConfig() {
        ShopDataScope scope = ShopDataScope.INSTANCE;
        ShopDataScopeToken token = scope.captureToken();
        // Unlike scanConfigs, the revision supplier here is a ShopDataScopeAction, not the
        // master-data counter.
        ShopDataScopeAction revision = new ShopDataScopeAction(19);
        ShopDataScopeTask loader = new ShopDataScopeTask(token, 23);
        return (OrderSettlementConfig) settlementConfigCache.getOrLoad(token, revision, loader);
    }


    public static ArrayList scanConfigs(ShopScanConfigSource source) {
        // Reads through the cached list, so the filter shares that list's token and revision.
        Iterable configs = scanConfigs();
        ArrayList result = new ArrayList<>();

        for (Object element : configs) {
            // Every element must be a ShopScanConfigEntity; its raw source string is mapped
            // through fromValue before comparing.
            String configSource = ((ShopScanConfigEntity) element).getSource();
            // Identity comparison keeps an entity only when its mapped source is exactly the
            // requested constant; any other mapped value drops it.
            if (ShopScanConfigSource.fromValue(configSource) == source) {
                result.add(element);
            }
        }

        // A new list is returned, so callers may change it without touching the cached list.
        return result;
    }

    /**
     * Value pair of a master-data revision and a settlement-config revision. Two pairs are equal
     * only when both numbers match.
     */
    public static final class SettlementRevision {


        public final long masterData;

        public final long settlementConfig;

        public SettlementRevision(long masterData, long settlementConfig) {
            this.masterData = masterData;
            this.settlementConfig = settlementConfig;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SettlementRevision)) {
                return false;
            }
            SettlementRevision revision = (SettlementRevision) other;
            if (masterData != revision.masterData) {
                return false;
            }
            return settlementConfig == revision.settlementConfig;
        }

        @Override
        public final int hashCode() {
            // Example: masterData 3 and settlementConfig 5 give 3 * 31 + 5 = 98.
            int result = Long.hashCode(masterData) * 31;
            return Long.hashCode(settlementConfig) + result;
        }

        @Override
        public final String toString() {
            StringBuilder builder = Anchor$$ExternalSyntheticOutline0.m(masterData, "SettlementRevision(masterData=",
                    ", settlementConfig=");
            return RoomOpenHelper$$ExternalSyntheticOutline0.m(settlementConfig, ")", builder);
        }
    }
}
