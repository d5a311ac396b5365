/*
 * Recovers approved add-dish continuations, but only when the shop resolves to LOCAL_AUTHORITY.
 * recoverApprovedAddDishContinuations captures a scope token and, in one Room transaction, reads
 * the PENDING continuations through pendingContinuations and pairs each with its detail row. Each
 * pair is checked for ownership, snapshot action type, order id and PASS status before
 * resumeOrderAfterApproval is called. That method reloads the continuation, detail and order on
 * the IO dispatcher and maps the snapshot type to a mutation type. It then submits an
 * OrderMutationRequest through submitAuthoritativeOrder. Cancellation is always rethrown, while a
 * failure resuming one row is logged and the loop continues.
 */
package com.selvero.xyxpos.core.util

import androidx.sqlite.db.SimpleSQLiteQuery
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationPolicy
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

/**
 * 恢复本机负责的已审核通过加菜 continuation.
 */
internal suspend fun OrderUtil.recoverApprovedAddDishContinuations() {
    // When no token can be captured, recovery returns quietly, but cancellation still propagates.
    val token = try {
        ShopDataScope.captureToken()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        return
    }
    if (
        OrderSyncBridge.resolveOrderMutationAuthority(token) !=
        OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
        return
    }
    // The token check and a single transaction cover the list and all detail lookups. Entries
    // whose detail row no longer exists for this shop are dropped by mapNotNull.
    val rows = ShopDataScope.withUnchanged(token) {
        CoreDatabaseManager.database.runInTransaction(Callable {
            val table = pendingContinuations(token.shopId)
            val detail = CoreDatabaseManager.database.orderInfoDetailDao()
            table.mapNotNull { entry ->
                val row = detail.getById(entry.detailId, token.shopId)
                    ?: return@mapNotNull null
                entry to row
            }
        })
    }
    for ((entry, row) in rows) {
        // Authority is resolved again for each row and passed as shopScoped. Rows the policy does
        // not assign to this device are skipped.
        if (!OrderApprovalContinuationPolicy.ownsContinuation(
                detail = row,
                continuation = entry,
                shopScoped = OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY,
                expectedShopId = token.shopId
            )
        ) {
            continue
        }
        // A detail row without an id cannot be resumed, so it is skipped.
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
        // A row is skipped when the snapshot type is null (unparsable) or unsupported. It is also
        // skipped when the stored action_type is non-blank and differs from the snapshot type. For
        // example, a stored "addDish" against a snapshot "createOrder" is skipped, while a blank
        // stored type defers to the snapshot.
        if (
            !OrderApprovalContinuationPolicy.supportedActionTypes.contains(actionType) ||
            (entry.actionType.isNotBlank() && entry.actionType != actionType)
        ) {
            continue
        }
        // The batch must still belong to the continuation's order and must carry approveStatus
        // "PASS".
        if (row.orderId != entry.orderId || row.approveStatus != "PASS") {
            continue
        }
        try {
            // The token is checked again before each resume. After a scope switch, every remaining
            // row fails this check and is logged.
            ShopDataScope.requireUnchanged(token)
            OrderUtil.resumeOrderAfterApproval(detailId, entry.orderId, token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Logging is wrapped in runCatching, so a failure to log cannot end the loop.
            runCatching {
                CoreLogger.e("OrderUtil", "恢复审核订单失败 detailId=$detailId type=$actionType", error)
            }
        }
    }
}

/**
 * The live continuations of [shopId] that still wait for their commit (PENDING), read inside the
 * caller's transaction.
 */
private fun pendingContinuations(shopId: Long): List<OrderApprovalContinuationEntity> =
    CoreDatabaseManager.database.query(
        SimpleSQLiteQuery(
            "SELECT detail_id, shop_id, order_id, action_type, context_json, state, created_at, updated_at, " +
                "is_deleted, deleted_at FROM order_approval_continuation " +
                "WHERE shop_id = ? AND is_deleted = 0 AND state = ? ORDER BY created_at, detail_id",
            arrayOf<Any?>(shopId, "PENDING"),
        ),
    ).use { cursor ->
        buildList {
            // Columns are read by position in the SELECT order, and is_deleted becomes true for
            // any nonzero value. Rows come oldest first, with detail_id breaking ties.
            while (cursor.moveToNext()) {
                add(
                    OrderApprovalContinuationEntity(
                        cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3).orEmpty(),
                        cursor.getString(4).orEmpty(), cursor.getString(5).orEmpty(), cursor.getLong(6),
                        cursor.getLong(7), cursor.getInt(8) != 0, cursor.getLong(9),
                    ),
                )
            }
        }
    }

/**
 * Resumes the order command an approved batch waited for: the command its continuation stores
 * (addDish, createOrder or createQuickOrder, with the batch's dishes and packages) goes to the
 * order authority with the approved batch as its approval origin and the stored context, on the
 * order's current revision, desk and take number; a rejection throws.
 */
internal suspend fun OrderUtil.resumeOrderAfterApproval(detailId: Long, orderId: Long, token: ShopDataScopeToken) {
    val database = CoreDatabaseManager.database
    val shopId = token.shopId
    // The three reads share one token check on the IO dispatcher, but they are not in one
    // transaction.
    val (continuation, detail, order) = withContext(Dispatchers.IO) {
        ShopDataScope.withUnchanged(token) {
            Triple(
                database.orderApprovalContinuationDao().getByDetailId(detailId, shopId),
                database.orderInfoDetailDao().getById(detailId, shopId),
                database.orderInfoDao().getByIdForShop(orderId, shopId),
            )
        }
    }
    // A missing continuation or detail throws IllegalArgumentException. A missing order is allowed
    // and falls back to defaults in the request.
    requireNotNull(continuation) { "审核续跑凭据不存在 detailId=$detailId" }
    requireNotNull(detail) { "审核批次不存在 detailId=$detailId" }
    val snapshot = OrderApprovalContinuationPolicy.decodeAndRequireSnapshot(continuation.contextJson)
    // Only "createOrder" and "createQuickOrder" are mapped explicitly; every other action type
    // becomes ADD_DISH.
    val type = when (snapshot.actionType) {
        "createOrder" -> OrderMutationType.CREATE_ORDER
        "createQuickOrder" -> OrderMutationType.CREATE_QUICK_ORDER
        else -> OrderMutationType.ADD_DISH
    }
    // With no order row, the request uses revision 0, no desk ids and an empty table name. A quick
    // order never sends a deskId, even when the order has one. orderSource tries the detail's
    // source, then the order's, then "cashier". The trailing lambda hands submitAuthoritativeOrder
    // a token check.
    submitAuthoritativeOrder(
        database = database,
        request = OrderMutationRequest(
            type = type,
            orderId = orderId,
            baseOrderRevision = order?.revision ?: 0,
            deskId = order?.deskId?.takeIf { type != OrderMutationType.CREATE_QUICK_ORDER },
            expectedDeskRecordId = order?.deskRecordId,
            tableName = order?.takeNo.orEmpty(),
            items = snapshot.items,
            packageItems = snapshot.packageItems,
            orderSource = detail.source ?: order?.orderSource ?: "cashier",
            orderType = snapshot.orderType?.apiValue,
            approvalOriginDetailId = detailId,
            approvalContextJson = continuation.contextJson,
        ),
        shopToken = token,
    ) { ShopDataScope.requireUnchanged(token) }
}
