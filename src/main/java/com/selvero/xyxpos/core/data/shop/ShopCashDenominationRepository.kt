/*
 * Keeps the shop's preset cash amounts in sync with the server and reads them back from the local
 * database. refreshFromRemote checks the shop scope token and local order-mutation authority
 * before and after a blocking download. It then wraps the returned array in a payload for
 * ShopInfoManager.applyRemotePayload and clears the cash receipt amount cache. loadPresets reads
 * the stored rows for the token's shop and then sorts and filters them. fetchRemotePresets
 * captures one token and passes it to both steps, so the refresh and the read target the same
 * shop.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.requireSuccess
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataApiService
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.network.CoreNetwork
import java.math.BigDecimal

import java.util.concurrent.CancellationException

import kotlin.LazyThreadSafetyMode

internal object ShopCashDenominationRepository {

    /**
     * Created once on first use; a caller passing its own service skips it.
     */
    private val apiService: RealDataApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(RealDataApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
    }

    /**
     * Refreshes the denominations from the server, then answers the shop's preset amounts ordered
     * by sortOrder, amount and id; missing and non-positive amounts are dropped, duplicates keep
     * their first place.
     */
    internal fun fetchRemotePresets(): List<BigDecimal> {
        val token = ShopDataScope.captureToken()
        refreshFromRemote(token)
        return loadPresets(token)
    }

    /** The preset amounts of the shop of [token] as stored locally, in the order [fetchRemotePresets] answers. */
    fun loadPresets(token: ShopDataScopeToken): List<BigDecimal> {
        // The scope check comes after the query, so it also covers any shop change that happened
        // while the rows were being read.
        val all = CoreDatabaseManager.getDatabase().shopCashDenominationDao().getAll(token.shopId)
        ShopDataScope.requireUnchanged(token)
        // Example: rows (sortOrder 1, 50), (1, 20), (2, 20) and (0, null) give [null, 20, 50, 20],
        // then [20, 50]; BigDecimal equality counts scale, so 20 and 20.00 would both stay.
        return all
            .sortedWith(compareBy<ShopCashDenominationEntity>({ it.sortOrder }, { it.amount }, { it.id }))
            .mapNotNull { it.amount }
            .filter { it.signum() > 0 }
            .distinct()
    }

    internal fun refreshFromRemote(
        expectedShopToken: ShopDataScopeToken,
        service: RealDataApiService = apiService,
    ) {
        val shopId = expectedShopToken.shopId
        ShopDataScope.requireUnchanged(expectedShopToken)
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Without local authority, check throws IllegalStateException carrying MASTER_UNAVAILABLE
        // before any request is sent.
        check(OrderSyncBridge.resolveOrderMutationAuthority(expectedShopToken) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_UNAVAILABLE"
        }
        val bodyString = service.fetchShopCashDenominations()
            .blockingGetNetwork()
            .string()
        // The checks are repeated after the network wait because the shop or the authority may
        // have changed while the request was in flight.
        ShopDataScope.requireUnchanged(expectedShopToken)
        ShopDataScope.requireUnchanged(expectedShopToken)
        check(OrderSyncBridge.resolveOrderMutationAuthority(expectedShopToken) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_UNAVAILABLE"
        }
        val body = requireSuccess(bodyString).body
        // A missing data key fails with IllegalArgumentException; a data key holding null becomes
        // an empty array, and any non-array value fails through error().
        require(body.containsKey("data")) { "现金预设面值接口缺少 data 字段" }
        val denominations = when (val data = body["data"]) {
            null -> JSONArray()
            is JSONArray -> data
            else -> error("现金预设面值接口 data 不是数组")
        }
        // Builds {data:{shopCashDenominations:[...]}}, the shape passed to applyRemotePayload.
        val payload = JSONObject().apply {
            put("data", JSONObject().apply {
                put("shopCashDenominations", denominations)
            })
        }
        // Snapshot invalidation failure is collected instead of aborting the refresh.
        val snapshotFailure: Exception? = try {
            ShopDataScope.withUnchanged(expectedShopToken) { ShopRuntimeConfigManager.cashReceiptAmountCache.clear() }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("mCashDenomination", "现金面值聚合快照失效失败 shopId=$shopId", e)
            ShopDataScope.requireUnchanged(expectedShopToken)
            e
        }
        // Example: two apply failures plus a snapshot failure give count=3, with the first apply
        // failure as the cause and the other two added as suppressed.
        val failures = ShopInfoManager.applyRemotePayload(payload, expectedShopToken).failures.map { it as Throwable } +
            listOfNotNull(snapshotFailure)
        if (failures.isEmpty()) {
            // total counts every received array entry, including ones that loadPresets later
            // drops.
            CoreLogger.network(
                "mCashDenomination",
                "现金预设面值刷新成功 shopId=$shopId total=${denominations.size}",
            )
        } else {
            throw SyncIsolatedRecordsException(
                "同步存在未完成的独立记录 count=${failures.size}",
                failures.first(),
            ).apply {
                failures.drop(1).forEach { addSuppressed(it) }
            }
        }
    }
}
