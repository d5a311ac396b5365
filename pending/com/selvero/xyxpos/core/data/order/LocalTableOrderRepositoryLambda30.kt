/*
 * Continues a pending-approval order from its stored snapshot, as a function object taking no
 * arguments. It decodes the snapshot, requires that the displayed items and package items match
 * it, and builds the order detail. It then hands a `LocalTableOrderRepositoryLambda41` commit,
 * together with the database, token and `validateExecution`, to `ADManagerUtilLambda10`, which
 * runs under `CoreAppUpdateBusinessWork.track`. The batch number is the built order's id.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.sync.order.same

/** Continues a pending-approval order from its stored snapshot and returns the batch number. */
internal class LocalTableOrderRepositoryLambda30(
    private val raw: String,
    private val items: List<*>,
    private val packageItems: List<*>,
    private val repository: LocalTableOrderRepository,
    private val orderId: Long,
    private val customerName: String,
    private val remark: String,
    private val token: ShopDataScopeToken,
    private val context: OrderMutationCommitContext
) : () -> Any {
    /**
     * Throws `IllegalArgumentException` for a blank snapshot, a snapshot that does not match the
     * displayed lists, or an order detail without an id.
     */
    override fun invoke(): Long {
        // A blank payload is rejected before any decoding is attempted.
        val payload = raw.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("待审核订单缺少续跑上下文")
        val snapshot = OrderApprovalContinuationPolicy
            .decodeAndRequireSnapshot(payload)

        // Both the item list and the package-item list must pass `same` against the snapshot, and
        // either mismatch fails the `require`.
        require(same(snapshot.items, items) && same(snapshot.packageItems, packageItems)) {
            "待审核展示数据与不可变续跑快照不一致"
        }

        val actionType = snapshot.actionType
        val now = CoreTimeManager.currentUtcDateTime()
        // `startedAt` is wall-clock milliseconds handed to the commit, while `now` is the UTC
        // date-time used as `createdAt`.
        val startedAt = System.currentTimeMillis()
        val shopId = token.shopId
        // `deskId` is fixed at 1 here.
        val order = repository.buildOrderInfoDetail(
            id = orderId,
            deskId = 1,
            customerName = customerName,
            createdAt = now,
            remark = remark,
            shopId = shopId,
            context = context
        )
        // The batch number is the order detail's id converted to `Long`.
        val batchNo = order.id?.toLong()
            ?: throw IllegalArgumentException("待审核订单缺少批次编号")

        val database = repository.database
        val validateExecution = repository.validateExecution
        // The commit captures the built order, batch number, action type, raw payload and start
        // time, so each of these must be ready before this point.
        val commit = LocalTableOrderRepositoryLambda41(
            repository,
            order,
            batchNo,
            token,
            orderId,
            actionType,
            payload,
            startedAt,
            context
        )
        // Runs the commit as a tracked shop transaction on this database.
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}",
            ADManagerUtilLambda10(database, token, validateExecution, commit, 1)
        )

        // The batch number is returned once `track` returns.
        return batchNo
    }
}
