package com.selvero.xyxpos.core.data.reset

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreLogger
import org.json.JSONObject
import java.util.UUID

/**
 * 营业数据重置（主机）：本机数据库在一个事务中清空并记下已提交的重置编号，随后清理各本地队列的待办，
 * 再把 BUSINESS_DATA_RESET 消息发给各分机（分机由 BusinessDataResetHandler 接收）。
 */
object BusinessDataResetManager {
    private const val TAG = "BusinessDataReset"

    /** Body version the receiving BusinessDataResetHandler accepts. */
    private const val MESSAGE_VERSION = 3

    suspend fun execute(scope: BusinessDataResetScope?): BusinessDataResetExecutionResult {
        // The table-only reset needs its own selection of orders, desk records and occupied desks
        // (TableDataResetSelection); no statement for that selection is written.
        check(scope != BusinessDataResetScope.TABLES) { "桌台数据重置尚不可用" }
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        val database = CoreDatabaseManager.database
        val requestId = UUID.randomUUID().toString()
        val issuedAtMillis = System.currentTimeMillis()
        val masterDataVersion = MasterDataVersionStore.requestVersion(database, token)
        val databaseResult = ShopDataScope.withUnchanged(token) {
            database.runInTransaction<BusinessDataResetDatabaseResult> {
                // The cleanup snapshot is stored in the same transaction as the reset, so it exists
                // exactly when the reset committed.
                database.coreKeyValueDao().insertOrReplace(
                    BusinessDataResetPendingCleanup.capture(shopId, requestId, null, null),
                )
                // Requests that still refer to data from before the reset are refused from now on.
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(
                        MasterDataVersionStore.minimumKey(shopId),
                        masterDataVersion.toString(),
                    ),
                )
                database.businessDataResetDao().reset(shopId, issuedAtMillis, requestId)
            }
        }
        CoreLogger.i(TAG, "营业数据重置已提交 shopId=$shopId requestId=$requestId result=$databaseResult")
        runPendingCleanup(token)
        val body = JSONObject()
            .put("version", MESSAGE_VERSION)
            .put("requestId", requestId)
            .put("issuedAtMillis", issuedAtMillis)
            .put("masterDataVersion", masterDataVersion)
            .toString()
        val dispatch = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.BUSINESS_DATA_RESET,
            payload = body,
            businessKey = requestId,
            shopId = shopId,
            scopeToken = token,
            database = database,
        )
        val notified = dispatch.targetSns.count { it in dispatch.successSns }
        return BusinessDataResetExecutionResult(
            databaseResult,
            notified,
            dispatch.targetSns.size - notified,
        )
    }

    /** Clears the local queues captured when the shop's last reset committed; nothing when none is left. */
    suspend fun runPendingCleanup(token: ShopDataScopeToken) {
        BusinessDataResetPendingCleanup.resume(token)
    }
}
