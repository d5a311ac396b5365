package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.awaitNetworkText
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object OrderApproveQueueManager {
    private val reconciliationLock = Mutex()

    private val apiService by lazy {
        OrderDetailAuditApiService.getInstance()
    }

    /**
     * 从服务器获取订单数据
     * @param orderId 订单ID
     * @return 订单数据的JSONObject，响应中没有订单数据时抛出IllegalArgumentException
     */
    private suspend fun fetchRemoteOrderData(
        orderId: Long,
        scopeToken: ShopDataScopeToken,
        backendAuthority: GoodsInventoryWriteAuthority? = null,
        backendAuthoritySource: BackendOrderRecoverySource? = null
    ): com.alibaba.fastjson.JSONObject {
        val responseBody = apiService.fetchOrderDetail(orderId).awaitNetworkText()
        // These checks run after the network await, so a reply that arrives after cancellation, a
        // shop switch or a change of backend authority is rejected before its body is parsed.
        currentCoroutineContext().ensureActive()
        backendAuthoritySource?.requireCurrent()
        ShopDataScope.requireUnchanged(scopeToken)
        requireBackendProjectionAuthorityCurrent(scopeToken, backendAuthority, null)
        val json = responseBody.requireSuccess()
        // The data object must also match the requested order and the token's shop.
        return requireNotNull(json.body.getJSONObject("data")) {
            "后台成功响应没有订单数据 orderId=$orderId"
        }.also { remoteOrder ->
            requireOrderSnapshotIdentity(remoteOrder, orderId, scopeToken.shopId)
        }
    }

    suspend fun refreshImportedLocalSnapshot(scopeToken: ShopDataScopeToken) {
        val database = CoreDatabaseManager.database
        // Loading runs under the reconciliation lock; the scope is checked before and after, so a
        // shop switch during the load is not accepted as current.
        reconciliationLock.withLock {
            ShopDataScope.requireUnchanged(scopeToken)
            loadFromDatabase(database, scopeToken)
            ShopDataScope.requireUnchanged(scopeToken)
        }
    }
}
