/*
 * Prepares, without writing anything, the database mutation for a quick order created with no
 * desk. When invoked with a scope token and a row builder, it first rejects any change in scope,
 * inventory authority, order revision or desk container. It then checks inventory and builds
 * inventory deltas, a place-order process entry and an approval continuation record. All of these
 * go to KdsStateStore.prepare, and the result is a PreparedLocalMutation. Every check runs before
 * any row or delta is prepared, so a rejected call leaves the builder untouched.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.getOperationCount

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class LocalTableOrderRepositoryExternalSyntheticLambda81(
    val scopeToken: ShopDataScopeToken,
    val authority: GoodsInventoryWriteAuthority,
    val shopId: Long,
    val commitContext: OrderMutationCommitContext?,
    val repository: LocalTableOrderRepository,
    val goodsInputs: List<OrderGoodsInput>,
    val packageInputs: List<OrderPackageInput>,
    val extraServiceGoods: List<OrderExtraServiceGoods>,
    val extraServicePackages: List<OrderExtraServicePackage>,
    val deferredApproval: DeferredSelfOrderApproval?,
    val existingOrder: OrderInfoEntity?,
    val operatorId: Long,
    val operatorName: String?,
    val operatorAccount: String,
    val orderId: Long,
    val order: OrderInfoEntity,
    val clientRequestId: String,
    val deskRecord: DeskRecordEntity?,
    val previousDeskRecord: DeskRecordEntity?,
    val detail: OrderInfoDetailEntity,
    val goodsItems: ArrayList<OrderGoodsItemEntity>,
    val packageItems: ArrayList<OrderPackageItemEntity>,
    val feeRecords: OrderPreparedFeeRecords,
    val relatedId: Long?,
    val writeHoldOrder: Boolean,
    val currentDeskRecordId: Long?
) : (ShopDataScopeToken, PreparedMutationRows) -> Any {

    override fun invoke(token: ShopDataScopeToken, rows: PreparedMutationRows): Any {
        // The token must be the same scope captured when this object was built; a mismatch throws
        // IllegalArgumentException before any work.
        require(token == scopeToken)
        // The write authority captured at preparation must still be the shop's current one in the
        // registry, otherwise preparation fails.
        require(authority == GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)) {
            "PREPARED_ORDER_AUTHORITY_CHANGED"
        }
        val context = commitContext
        // The revision and container checks run only when a commit context was supplied; without
        // one they are skipped entirely.
        if (context != null) {
            val baseOrderRevision = context.baseOrderRevision
            require(context.type == OrderMutationType.CREATE_QUICK_ORDER) {
                "\u8ba2\u5355\u547d\u4ee4\u7c7b\u578b\u4e0e\u5feb\u901f\u4e0b\u5355\u5165\u53e3\u4e0d\u4e00\u81f4"
            }
            require(context.orderId == orderId && context.deskId == null) {
                "\u8ba2\u5355\u547d\u4ee4\u8eab\u4efd\u4e0e\u5feb\u901f\u4e0b\u5355\u53c2\u6570\u4e0d\u4e00\u81f4"
            }
            // A missing order reads as revision 0, so a context with base revision 0 passes when
            // no order row exists yet, while base 3 against a stored 4 throws a conflict.
            val currentRevision = repository.orderInfoDao.getByIdForShop(orderId, shopId)?.revision ?: 0
            if (currentRevision != baseOrderRevision) {
                throw OrderMutationRejectedException(
                    "ORDER_BASE_REVISION_CONFLICT",
                    "\u8ba2\u5355\u7248\u672c\u5df2\u53d8\u5316 expected=$baseOrderRevision actual=$currentRevision",
                    false
                )
            }
            // Both values may be null, and two nulls count as equal, which matches a context
            // expecting no desk record.
            if (context.expectedDeskRecordId != currentDeskRecordId) {
                throw OrderMutationRejectedException(
                    "QUICK_ORDER_CONTAINER_CONFLICT",
                    "\u5feb\u901f\u8ba2\u5355\u5bb9\u5668\u5df2\u7ecf\u53d8\u5316",
                    false
                )
            }
        }
        // Availability is checked even for deferred approvals, although no deltas are then
        // produced.
        repository.requireInventoryAvailableForOrderChange(
            goodsInputs, packageInputs, extraServiceGoods, extraServicePackages, token
        )
        val approval = deferredApproval
        // Deferred approvals do not touch inventory here.
        val inventoryDeltas = if (approval != null) {
            emptyList()
        } else {
            GoodsInventoryManager.prepareDeltas(
                repository.database,
                repository.buildInventoryDeltas(goodsInputs, packageInputs, extraServiceGoods, extraServicePackages, token),
                token
            )
        }
        val processes = ArrayList<Any?>()
        // The place-order process entry is added only for a brand-new order, so for an existing
        // order the list stays empty.
        if (existingOrder == null) {
            processes.add(
                repository.buildOrderProcess(
                    token, operatorId, OrderProcessType.PLACE_ORDER, operatorName, null, operatorAccount, orderId,
                    commitContext = context, order = order, clientRequestId = clientRequestId
                )
            )
        }
        val continuation = if (approval != null) {
            val contextJson = approval.contextJson
            // requireNotNull throws if the detail has no id yet; the continuation row is keyed by
            // this id.
            val detailId = requireNotNull(detail.id).toLong()
            val existing = repository.orderApprovalContinuationDao.getByDetailId(detailId, shopId)
            // An existing continuation is accepted only if it matches this order, action, context
            // and committed state, so repeating the same prepare succeeds while a changed one is
            // rejected.
            require(
                existing == null || (existing.orderId == orderId &&
                    existing.actionType == "createQuickOrder" &&
                    existing.contextJson == contextJson &&
                    existing.state == "COMMITTED")
            ) {
                "\u81ea\u52a9\u4eba\u5de5\u63a5\u5355\u7eed\u8dd1\u51ed\u636e\u5df2\u7ecf\u53d8\u5316 detailId=$detailId"
            }
            val now = System.currentTimeMillis()
            // createdAt keeps the earlier row's value when one exists; only the updated time moves
            // to now.
            OrderApprovalContinuationEntity(
                detailId, shopId, orderId, "createQuickOrder", contextJson,
                "COMMITTED", existing?.createdAt ?: now, now, false, 0L
            )
        } else {
            null
        }
        // The flag `approval == null` is true exactly when inventoryDeltas was actually computed
        // rather than left empty.
        val write = KdsStateStore.prepare(
            repository.database, rows, token, order, existingOrder, deskRecord, previousDeskRecord, null,
            null, detail, goodsItems, packageItems, true, feeRecords, inventoryDeltas, approval == null, processes,
            LocalTableOrderRepository.localSn(), relatedId, clientRequestId, "createQuickOrder", context,
            continuation, writeHoldOrder
        )
        if (writeHoldOrder) {
            // The item count adds goods operation counts to package quantities; packages with
            // quantities 2, null and -1 contribute 2 + 0 + 0 = 2.
            val goodsCount = goodsItems.sumOf { it.getOperationCount() }
            // Negative package quantities count as zero.
            val packageCount = packageItems.sumOf { (it.quantity ?: 0).coerceAtLeast(0) }
            val holdOrder = HoldOrderEntity(
                orderId, shopId, order.orderType, order.takeNo ?: order.remark, order.serviceStaffName ?: "",
                order.totalAmount, goodsCount + packageCount, order.remark, operatorAccount
            )
            // The stored hold row, if any, is passed as the prior image next to the new one; it is
            // null when none exists.
            val existingHold = repository.holdOrderDao.getById(orderId, shopId)
            rows.put(
                "hold_order",
                KdsStateStore.`put$fields`(holdOrder),
                existingHold?.let { KdsStateStore.`put$fields`(it) }
            )
        }
        // The returned mutation combines the built rows with the write's requests, desk
        // publications, inventory flag and snapshot.
        return PreparedLocalMutation(
            rows.build(), write.requests, Unit, false, write.deskPublications, write.inventoryChanged,
            write.snapshot, null, 280
        )
    }
}
