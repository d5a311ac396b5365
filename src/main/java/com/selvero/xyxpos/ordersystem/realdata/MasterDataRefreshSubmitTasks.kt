/*
 * Builds suspend blocks for master data work: one reports a run that ended without publishing a
 * result, and the other answers an order snapshot request as JSON.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.order.OrderSyncCodec
import com.selvero.xyxpos.core.data.order.Toaster
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Publishes a failed result when the run ended without reporting one.
internal fun reportUnfinishedRun(
    finished: AtomicBoolean,
    cause: Throwable?,
    source: QueuedMasterDataRefresh,
    rawWork: String,
    failedMessage: String,
    context: Context,
    trigger: String?,
): suspend CoroutineScope.() -> Unit = {
    if (!finished.get()) {
        // A cause that is not an Exception, including null or an Error, is wrapped in an
        // IllegalStateException that keeps it as its cause.
        val exception = cause as? Exception ?: IllegalStateException(
            "主数据执行退出但没有发布结果 source=$source",
            cause,
        )
        Toaster.logSyncFailure(
            "RealDataSyncService",
            "主数据独立执行未完成 source=$source",
            rawWork,
            exception,
        )
        // Going through submitComplete means that a result published after the get() check above
        // still wins, and this failure is then dropped.
        MasterDataRefreshExecution.submitComplete(
            finished,
            context,
            source,
            trigger,
            false,
            failedMessage,
        )
    }
}

/**
 * getLong throws when orderId is missing, and require rejects zero or negative ids; the shop scope
 * and the origin are checked both before and after the order is loaded.
 */
internal fun buildOrderSnapshot(
    request: JSONObject,
    scopeToken: ShopDataScopeToken,
    validateOrigin: () -> Unit,
    repository: LocalTableOrderRepository,
    config: SyncLocalDeviceConfig,
    database: CoreRoomDatabase,
    fenceToken: SyncLeaderFenceToken,
): suspend CoroutineScope.() -> JSONObject = {
    val orderId = request.getLong("orderId")
    val expectedShopId = scopeToken.shopId
    require(orderId > 0L)
    ShopDataScope.requireUnchanged(scopeToken)
    validateOrigin()
    val bundle = repository.loadOrderSyncBundle(orderId)
    val snapshot = bundle?.let { source ->
        OrderSyncCodec.buildEnvelope(
            source,
            config.sn,
            config.displayName,
            source.order.updateTime.orEmpty(),
            MasterDataVersionStore.requestVersion(database, scopeToken),
            fenceToken,
        )
    }
    validateOrigin()
    snapshot?.let {
        // A loaded order must match both the requested id and the scope's shop id, or require
        // throws.
        require(it.order.id == orderId && it.order.deptId == expectedShopId)
    }
    ShopDataScope.requireUnchanged(scopeToken)
    JSONObject()
        .put("shopId", expectedShopId)
        .put("orderId", orderId)
        .put("found", snapshot != null)
        .also { response ->
            snapshot?.let {
                // The snapshot key is set only when the order was found: an unknown orderId 42
                // yields shopId, orderId 42 and found=false, with no snapshot.
                response.put("snapshot", OrderSyncCodec.encode(it))
            }
        }
}
