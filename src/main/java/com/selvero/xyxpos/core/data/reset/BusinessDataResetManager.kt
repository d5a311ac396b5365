package com.selvero.xyxpos.core.data.reset

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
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

    /**
     * The sweep's reset publication: while this device holds the shop's order authority, the
     * BUSINESS_DATA_RESET of the shop's last committed reset goes to the replicas again, under the
     * committed request id and the minimum master-data version the reset stored in its transaction
     * (the outbox takes a repeat of the same reset as the same fact). Once every target received
     * it, the request id is recorded as published and later sweeps send nothing.
     */
    suspend fun publishPendingNotice(token: ShopDataScopeToken) {
        val shopId = token.shopId
        val database = CoreDatabaseManager.database
        val dao = database.coreKeyValueDao()
        val (requestId, masterDataVersion, published) = ShopDataScope.withUnchanged(token) {
            Triple(
                dao.getByKey("business_reset_committed:$shopId")?.value,
                dao.getByKey(MasterDataVersionStore.minimumKey(shopId))?.value?.toLongOrNull(),
                dao.getByKey(noticePublishedKey(shopId))?.value,
            )
        }
        if (requestId.isNullOrBlank() || masterDataVersion == null || published == requestId) return
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        val body = JSONObject()
            .put("version", MESSAGE_VERSION)
            .put("requestId", requestId)
            .put("issuedAtMillis", System.currentTimeMillis())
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
        if (dispatch.targetSns.all { it in dispatch.successSns }) {
            ShopDataScope.withUnchanged(token) {
                dao.insertOrReplace(CoreKeyValueEntity(noticePublishedKey(shopId), requestId))
            }
        }
        CoreLogger.i(TAG, "营业数据重置通知补发 shopId=$shopId requestId=$requestId targets=${dispatch.targetSns} delivered=${dispatch.successSns}")
    }

    private fun noticePublishedKey(shopId: Long) = "business_reset_notice_published:$shopId"

    /** Clears the local queues captured when the shop's last reset committed; nothing when none is left. */
    suspend fun runPendingCleanup(token: ShopDataScopeToken) {
        BusinessDataResetPendingCleanup.resume(token)
    }
}
