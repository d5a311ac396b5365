package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationPolicy
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * 恢复本机负责的已审核通过加菜 continuation.
 */
private suspend fun recoverApprovedAddDishContinuations(scope: CoroutineScope) {
    val token = try {
        ShopDataScope.captureToken()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        return
    }
    // Only a device with local authority recovers. Other devices return before reading anything.
    if (
        OrderSyncBridge.resolveOrderMutationAuthority(token) !=
        OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
        return
    }
    val rows = ShopDataScope.withUnchanged(token) {
        // Continuations and their detail rows are read in one transaction, so each pair comes from
        // the same state. Entries with no detail row for their approve code are dropped.
        CoreDatabaseManager.database.runInTransaction(Callable {
            val table = CoreDatabaseManager.database
                .operatorApprovalContinuationDao()
                .getByShopId(token.shopId)
            val detail = CoreDatabaseManager.database.orderInfoDetailDao()
            table.mapNotNull { entry ->
                val row = detail.getByApproveCode(entry.approveCode, token.shopId)
                    ?: return@mapNotNull null
                entry to row
            }
        })
    }
    for ((entry, row) in rows) {
        if (!OrderApprovalContinuationPolicy.ownsContinuation(
                detailRecord = row,
                continuationRecord = entry,
                isPrimaryOrderDevice = OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY,
                selectedShopId = token.shopId
            )
        ) {
            continue
        }
        // A detail row without an id cannot be resumed.
        val detailId = row.id ?: continue
        // 快照无法解析时按不支持的类型处理
        val actionType = try {
            val snapshot = OrderApprovalContinuationPolicy.decodeAndRequireSnapshot(
                entry.contextJson
            )
            snapshot.actionType
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            null
        }
        // A snapshot that failed to decode gives a null type and is skipped. A blank stored
        // actionType is accepted, but a stored type that differs from the snapshot is skipped.
        if (
            !OrderApprovalContinuationPolicy.supportedActionTypes.contains(actionType) ||
            (entry.actionType.isNotBlank() && entry.actionType != actionType)
        ) {
            continue
        }
        // Resume only when the detail still points at the same order and its approval is "PASS".
        if (row.orderId != entry.orderId || row.approveStatus != "PASS") {
            continue
        }
        try {
            // Checked again for each entry, because the scope may switch while earlier entries
            // resume.
            ShopDataScope.requireUnchanged(token)
            OrderUtil.resumeOrderAfterApproval(detailId, entry.orderId, token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // A failing logger must not stop the remaining entries.
            runCatching {
                CoreLogger.e("OrderUtil", "恢复审核订单失败 detailId=$detailId type=$actionType", error)
            }
        }
    }
}
