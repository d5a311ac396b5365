/*
 * Keeps each shop's business-time record as a raw reply in a key-value row, with a per-shop memory
 * cache in front of it, and refreshes it from the master or the server. Order mutation authority
 * picks the source: remote authority sends commands through BusinessTimeCommands, and local
 * authority calls apiService. Fetched replies go through publishRaw, which parses the reply,
 * stores it, seeds the memory cache and then bumps cacheRevision so that observeCached reads
 * again. The scope token is re-checked with requireUnchanged around each blocking call and write,
 * so a reply fetched for one shop scope is checked against the scope again before use.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.network.CollectionsKt__IterablesKt.blockingGetNetwork
import com.selvero.xyxpos.core.cache.ShopScopedRevisionCache
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork

import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

object ShopBusinessTimeRepository {
    /**
     * Built once under a lock by whichever thread reads it first; loadHistoryPage also calls it.
     */
    internal val apiService: ShopBusinessTimeApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CoreNetwork.createService(ShopBusinessTimeApiService::class.java) }

    /**
     * Only ever incremented; each increment is a new value, so observeCached runs its read again.
     */
    private val cacheRevision: MutableStateFlow<Long> = MutableStateFlow(0L)
    private val memoryCache: ShopScopedRevisionCache =
        ShopScopedRevisionCache()
    /**
     * Serializes the store-and-reseed part of publishRaw, so one publish's clear and reseed cannot
     * interleave with another's.
     */
    private val cacheWriteLock: Any = Any()

    /**
     * Authority is checked both before and after the blocking fetch; if it stops being local while
     * the request runs, the reply is not published and MASTER_UNAVAILABLE is thrown.
     */
    private fun refreshFromRemote(token: ShopDataScopeToken): ShopBusinessTimeRecordSnapshot {
        ShopDataScope.requireUnchanged(token)
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            throw IllegalStateException("MASTER_UNAVAILABLE")
        }
        val raw = blockingGetNetwork(apiService.getLastInfo()).use { it.string() }
        ShopDataScope.requireUnchanged(token)
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            throw IllegalStateException("MASTER_UNAVAILABLE")
        }
        return publishRaw(token, raw)
    }

    /**
     * Reloads the business time of the current shop: the memory cache is dropped (observers read
     * the stored value again) and, with local order authority, the latest value is fetched.
     */
    fun initServiceTime() {
        clearMemoryCache()
        // The cache is cleared even when there is no scope token, in which case nothing is
        // fetched.
        val token = ShopDataScope.captureTokenOrNull() ?: return
        // Under any other authority nothing is fetched; observers of the cleared cache read the
        // stored row again.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            refreshFromRemote(token)
        }
    }

    /**
     * The current business time of [token]'s shop. Remote authority asks the master (CURRENT:
     * its stored raw reply, published here); local authority answers the cached value, else
     * fetches it.
     */
    suspend fun loadCurrentRecord(token: ShopDataScopeToken): ShopBusinessTimeRecordSnapshot? =
        withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
                val response = BusinessTimeCommands.send(org.json.JSONObject().put("operation", "CURRENT"), token)
                // A null raw value returns null and leaves both the stored row and the memory
                // cache untouched.
                return@withContext if (response.isNull("raw")) null else publishRaw(token, response.getString("raw"))
            }
            // Under local authority the network is used only when neither the memory cache nor the
            // stored row yields a snapshot.
            loadCachedSnapshot(token) ?: refreshFromRemote(token)
        }

    /**
     * The business-time detail of [businessDate]: from the master under remote authority
     * (DETAIL), else from the server.
     */
    suspend fun loadDetailByBusinessDate(token: ShopDataScopeToken, businessDate: String): ShopBusinessTimeDetailSnapshot =
        withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            val raw = if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
                val response = BusinessTimeCommands.send(
                    org.json.JSONObject().put("operation", "DETAIL").put("date", businessDate),
                    token,
                )
                // Wrapped in a success envelope so the shared parser reads it.
                org.json.JSONObject()
                    .put("code", 0)
                    .put("ok", true)
                    .put("data", response.getJSONObject("detail"))
                    .toString()
            } else {
                blockingGetNetwork(apiService.getLastDetail(businessDate)).use { it.string() }
            }
            // Checked again after the blocking call, before the reply is parsed for this shop.
            ShopDataScope.requireUnchanged(token)
            parseShopBusinessTimeHistoryDetail(token.shopId, raw, businessDate)
        }

    internal fun cacheKeyForShop(shopId: Long): String {
        // Ids of zero or below are rejected; shop 42, for example, maps to
        // "real_data.shop_business_time.42.raw".
        require(shopId > 0L) { "营业结算时间缓存缺少有效门店编号" }
        return "real_data.shop_business_time.$shopId.raw"
    }

    fun clearMemoryCache() {
        memoryCache.clear()
        cacheRevision.update { revision ->
            revision + 1L
        }
    }

    /**
     * On a cache miss the loader reads the stored row and parses it, giving null when the row is
     * absent; the result is cast to the snapshot type.
     */
    fun loadCachedSnapshot(token: ShopDataScopeToken): ShopBusinessTimeRecordSnapshot? =
        memoryCache.getOrLoad(token, { cacheKeyForShop(token.shopId) }) {
            CoreDatabaseManager.getDatabase().coreKeyValueDao().value(cacheKeyForShop(token.shopId))?.let { raw ->
                parseShopBusinessTimeResponse(token.shopId, raw)
            }
        } as ShopBusinessTimeRecordSnapshot?

    // Re-reads the cached snapshot every time the cache revision changes.
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeCached(token: ShopDataScopeToken): Flow<ShopBusinessTimeRecordSnapshot?> =
        cacheRevision
            .mapLatest { loadCachedSnapshot(token) }
            .flowOn(Dispatchers.IO)

    /**
     * Parsing happens before the lock is taken, so a malformed reply throws before anything is
     * stored or cleared.
     */
    fun publishRaw(
        scope: ShopDataScopeToken,
        raw: String,
    ): ShopBusinessTimeRecordSnapshot {
        ShopDataScope.requireUnchanged(scope)
        val snapshot = parseShopBusinessTimeResponse(scope.shopId, raw)
        val published =
            synchronized(cacheWriteLock) {
                val database = CoreDatabaseManager.getDatabase()
                val writeRaw: (String) -> Unit = { key -> database.coreKeyValueDao().put(CoreKeyValueEntity(key, raw)) }
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$scope database=${System.identityHashCode(database)}",
                ) {
                    database.runInTransaction {
                        // Re-checked inside the transaction so the row is written only while the
                        // scope is still the same.
                        ShopDataScope.requireUnchanged(scope)
                        writeRaw(cacheKeyForShop(scope.shopId))
                    }
                }
                // The already parsed snapshot seeds the cache, so the next read does not parse the
                // stored row again.
                memoryCache.clear()
                memoryCache.getOrLoad(scope, { cacheKeyForShop(scope.shopId) }) { snapshot } as ShopBusinessTimeRecordSnapshot?
            }
        CoreLogger.network(
            TAG,
            "营业结算时间刷新成功 shopId=${scope.shopId} recordId=${snapshot.recordId} details=${snapshot.details.size}",
        )
        requireNotNull(published) { "营业结算时间远端快照发布后为空 shopId=${scope.shopId}" }
        // The revision is bumped only after a successful publish and outside the lock.
        cacheRevision.update { revision -> revision + 1L }
        return published
    }

    private const val TAG = "mBusinessTime"
}
