/*
 * Runs the shop-scoped cache, database and network refresh steps for the dining queue, bound to
 * the scope token given at construction. Most methods first read CoreDatabaseManager.database on
 * Dispatchers.IO, so any opening cost falls on an IO thread. They call
 * ShopDataScope.requireUnchanged before and after reads, so results fetched while the active shop
 * changed are not returned. Where errors are caught, failures are logged and handled, and
 * cancellation is rethrown.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRecordSnapshot
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.businesstime.resolveShopBusinessDay
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.goods.fetchDiningQueueConfig
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigApi
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.concurrent.CancellationException

class DiningQueueActivityRefreshRemote(private val token: ShopDataScopeToken) {
    /**
     * The trailing lambda is empty, so nothing extra runs through it during the refresh.
     */
    suspend fun refreshConfig() = DiningQueueConfigManager.refresh(token) { }

    suspend fun warmStaffSnapshot() {
        CoreCacheWarmupCoordinator.warmTask("staff_snapshot_early") {
            PosStaffSession.loadLoginStaffAccounts(false)
        }
    }

    suspend fun loadCachedSnapshot(): ShopBusinessTimeRecordSnapshot? {
        // Reading the property is the only purpose of this step; the value is discarded.
        withContext(Dispatchers.IO) { CoreDatabaseManager.database }
        return ShopBusinessTimeRepository.loadCachedSnapshot(token)
    }

    suspend fun resolveBusinessDay(): String? {
        withContext(Dispatchers.IO) { CoreDatabaseManager.database }
        // Scope checks wrap the cache read, so a snapshot loaded across a shop switch is rejected
        // rather than used.
        ShopDataScope.requireUnchanged(token)
        val cachedSnapshot = ShopBusinessTimeRepository.loadCachedSnapshot(token)
        ShopDataScope.requireUnchanged(token)
        // A missing cached snapshot yields null without touching shop info.
        return cachedSnapshot
            ?.let { snapshot ->
                val shopInfo = ShopInfoManager.loadShopInfo()
                    ?.takeIf { it.id == token.shopId }
                val shopTimeZone = shopInfo?.timeZone
                resolveShopBusinessDay(
                    snapshot,
                    shopId = token.shopId,
                    timeZone = shopTimeZone,
                    timestampMillis = System.currentTimeMillis()
                )
                    .also { ShopDataScope.requireUnchanged(token) }
            }
    }

    suspend fun loadBusinessTime(): ShopBusinessTimeRecordSnapshot? {
        ShopDataScope.requireUnchanged(token)
        return try {
            // Any non-cancellation exception from the load or the scope check becomes a null
            // result after logging.
            withContext(Dispatchers.IO) { loadCachedSnapshot() }
                .also { ShopDataScope.requireUnchanged(token) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            CoreLogger.e(
                "mBusinessTime",
                "读取营业日展示配置失败 token=$token",
                error
            )
            null
        }
    }

    suspend fun resetPendingCleanup() {
        MasterDataVersionStore.gate.reset {
            BusinessDataResetManager.runPendingCleanup(token)
        }
    }

    suspend fun loadCashPresets(): List<BigDecimal>? {
        withContext(Dispatchers.IO) { CoreDatabaseManager.database }
        // Uses the scope active now rather than the constructor token.
        val scopeToken = ShopDataScope.captureToken()
        // A remote rule with an "amounts" array wins outright. For example ["10","20.5"] returns
        // [10, 20.5]. "0" fails the require check, and a non-numeric entry fails parsing; both
        // throw.
        ShopEraseRule.remote("CASH_PRESETS", scopeToken)
            ?.getJSONArray("amounts")
            ?.let { amounts ->
                return List(amounts.length()) { index ->
                    amounts.getString(index).toBigDecimal().also {
                        require(it > BigDecimal.ZERO)
                    }
                }
            }
        // The remote refresh runs only when the backend is usable. A failure there is logged, and
        // the cached copy is used instead.
        if (CoreOnlineCapability.canUseBackend()) {
            runCatching { ShopCashDenominationRepository.refreshFromRemote(scopeToken) }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(
                    "mCashDenomination",
                    "现金预设面值刷新失败，继续使用本店有效副本 " +
                        "shopId=${scopeToken.shopId} error=${error.message.orEmpty()}",
                    error
                )
            }
        }
        // Throws if the scope moved during the refresh. The token is then captured again for the
        // cache lookup.
        ShopDataScope.requireUnchanged(scopeToken)
        val currentToken = ShopDataScope.captureToken()
        // The cache takes the token, a revision reader and a loader, and its result is cast
        // without a type check.
        @Suppress("UNCHECKED_CAST")
        return ShopRuntimeConfigManager.cashReceiptAmountCache.getOrLoad(
            scopeToken = currentToken,
            readRevision = OrderSyncBridge::currentMasterDataRevision,
            load = { ShopRuntimeConfigManager.loadCashReceiptAmounts(currentToken) }
        ) as List<BigDecimal>?
    }

    suspend fun loadConfigApi() = CoreNetwork.createService(
        DiningQueueConfigApi::class.java,
        CoreNetwork.defaultConfig.defaultBaseUrl
    ).let { api ->
        coroutineScope {
            fetchDiningQueueConfig(
                this,
                api,
                token
            )
        }
    }

    suspend fun loadRevision(): Long {
        withContext(Dispatchers.IO) { CoreDatabaseManager.database }
        ShopDataScope.requireUnchanged(token)
        ShopInfoManager.loadShopInfo()
        // The returned Long comes from this final scope check. The loaded shop info is not kept.
        return ShopDataScope.requireUnchanged(token)
    }

    // The business recovery sweep loop (runRecoverySweepLoop) stands in DiningQueueActivityRefreshRemote2.kt.
}
