package com.selvero.xyxpos.core.data.order

import androidx.compose.ui.unit.DpKt
import androidx.core.os.HandlerCompat
import androidx.core.view.WindowCompat
import androidx.room.util.CursorUtil
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializeConfig
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import io.reactivex.exceptions.UndeliverableException

object KdsStateStore {

    /**
     * Prepares an order write outside of a transaction: queues the row puts and deletes
     * into [rows] and builds the order and desk report payloads.
     */
    @JvmStatic
    fun prepare(
        db: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        order: OrderInfoEntity,
        oldOrder: OrderInfoEntity?,
        deskRecord: DeskRecordEntity?,
        oldDeskRecord: DeskRecordEntity?,
        desk: DeskInfoEntity?,
        oldDesk: DeskInfoEntity?,
        detail: OrderInfoDetailEntity,
        goods: ArrayList<OrderGoodsItemEntity>,
        packages: ArrayList<OrderPackageItemEntity>,
        replaceItems: Boolean,
        records: OrderPreparedFeeRecords?,
        goodsDeltas: List<PreparedGoodsInventoryDelta>,
        reportFull: Boolean,
        processes: List<OrderProcessEntity>,
        ownerSn: String,
        approvalContinuationDetailId: Long?,
        operatorId: String?,
        approvalContinuationRequiredStatus: String?,
        commitContext: OrderMutationCommitContext?,
        approvalContinuation: OrderApprovalContinuationEntity?,
        dryRun: Boolean,
    ): PreparedOrderWrite {
        // Rows are read here without a transaction, so this must run before one is opened; an open
        // transaction fails the check.
        check(!db.inTransaction()) { "PREPARED_ORDER_REQUIRES_NO_TRANSACTION" }
        val orderId = requireNotNull(order.id)
        val shopId = token.shopId
        // The order must belong to the token's shop and have a positive id.
        require(order.deptId == shopId && orderId > 0L)
        // A null revision counts as 0, so the new revision must be strictly higher. A new order
        // with no old row needs a revision of at least 1.
        require((order.revision ?: 0) > (oldOrder?.revision ?: 0))
        // If a pay status exists and blocks mutation at the current time, the write is refused.
        PayStatus.load(orderId, db, token)?.takeIf {
            it.blocksMutationAt(System.currentTimeMillis())
        }?.let {
            throw UndeliverableException(orderId)
        }
        rows.put(
            order,
            oldOrder,
        )
        desk?.let { rows.put(it, oldDesk) }
        deskRecord?.let { rows.put(it, oldDeskRecord) }
        val oldDetails = db.orderInfoDetailDao().getByOrderId(orderId, shopId)
        val oldGoods = db.orderGoodsItemDao().getByOrderId(orderId, shopId)
        val oldPackages = db.orderPackageItemDao().getByOrderId(orderId, shopId)
        // With replaceItems, any old goods, package, or detail row missing from the new set is
        // deleted, so the new lists become the full item set.
        if (replaceItems) {
            oldGoods.filter { old -> goods.none { it.id == old.id } }
                .forEach { rows.delete("order_goods_item", mapOf("id" to it.id)) }
            oldPackages.filter { old -> packages.none { it.id == old.id } }
                .forEach { rows.delete("order_package_item", mapOf("id" to it.id)) }
            oldDetails.filter { it.id != detail.id }
                .forEach { rows.delete("order_info_detail", mapOf("id" to it.id)) }
        }
        // Each put carries the matching old row, or null when the id is new, so the write can tell
        // an update from an insert.
        rows.put(
            detail,
            oldDetails.firstOrNull { it.id == detail.id },
        )
        goods.forEach { command ->
            rows.put(command, oldGoods.firstOrNull { it.id == command.id })
        }
        packages.forEach { command ->
            rows.put(command, oldPackages.firstOrNull { it.id == command.id })
        }
        val oldTaxes = db.orderTaxRecordDao().getByOrderId(orderId, shopId)
        val oldAdditional = db.orderAdditionalRecordDao().getByOrderId(orderId, shopId)
        // A null records argument leaves tax and additional rows untouched. A non-null one
        // replaces them, deleting old ids that are absent.
        records?.let { records ->
            oldTaxes
                .filter { old -> records.taxes.none { it.id == old.id } }
                .forEach { rows.delete("order_tax_record", mapOf("id" to it.id)) }
            oldAdditional
                .filter { old -> records.additional.none { it.id == old.id } }
                .forEach { rows.delete("order_additional_record", mapOf("id" to it.id)) }
            records.taxes.forEach { tax ->
                rows.put(tax, oldTaxes.firstOrNull { it.id == tax.id })
            }
            records.additional.forEach { additional ->
                rows.put(additional, oldAdditional.firstOrNull { it.id == additional.id })
            }
        }
        // Each delta is stored as an after/before pair, and the after states feed the dirty
        // markers below.
        val rawImpactedGoods = goodsDeltas.map { delta ->
            rows.put(
                "goods_inventory",
                fields(delta.after),
                fields(delta.before),
            )
            delta.after
        }
        GoodsInventoryManager
            .prepareDirtyMarkers(rawImpactedGoods)
            .forEach {
                rows.put(
                    it,
                    db.coreKeyValueDao().getByKey(it.key),
                )
            }
        processes.forEach { process ->
            require(process.deptId == shopId)
            val plan = CursorUtil.prepareLocal(process, ownerSn, emptyList())
            rows.put(process)
            plan.links.forEach { rows.put(it, null) }
            rows.put(plan.task, null)
        }
        // Resuming a continuation needs an existing detail and a continuation row that match the
        // operator and status. The status must be PENDING, and no goods or packages may be
        // attached to that detail yet.
        approvalContinuationDetailId?.let { detailId ->
            val continuationDetail = requireNotNull(
                oldDetails.firstOrNull {
                    it.id == detailId
                },
            )
            val old = requireNotNull(db.orderApprovalContinuationDao().getByDetailId(detailId, shopId))
            val status = OrderApprovalContinuationPolicy.requireMatchingContinuation(
                detailApproveStatus = continuationDetail.approveStatus,
                continuation = old,
                requiredStatus = approvalContinuationRequiredStatus,
                currentOperatorId = requireNotNull(operatorId),
                detailOrderId = continuationDetail.orderId,
                orderId = orderId,
            )
            check(status == "PENDING")
            check(
                oldGoods.none { it.detailId == detailId } &&
                    oldPackages.none { it.detailId == detailId },
            )
            // The same continuation is rewritten as COMMITTED with a fresh update time, keeping
            // the other fields.
            rows.put(
                "order_approval_continuation",
                fields(
                    OrderApprovalContinuationEntity(old.detailId, old.shopId, old.orderId, old.actionType, old.contextJson, "COMMITTED", old.createdAt, System.currentTimeMillis(), old.isDeleted, old.deletedAt),
                ),
                fields(old),
            )
        }
        approvalContinuation?.let {
            val old = db.orderApprovalContinuationDao().getByDetailId(it.detailId, shopId)
            rows.put("order_approval_continuation", fields(it), old?.let { previous -> fields(previous) })
        }
        // The commit context must match this order and shop.
        commitContext?.let { context ->
            require(
                context.orderId == orderId && context.writeAuthority.shopId == shopId,
            )
            rows.put(
                HandlerCompat.prepareCommitted(
                    context,
                    OrderMutationCommitResult(context.commandId, orderId, requireNotNull(order.revision), detail.id),
                    shopId,
                ),
                null,
            )
            DpKt.prepare(context, shopId)?.let {
                rows.put(it, null)
            }
            // The inbox event must still be RECEIVED with the same receivedAt as the lease.
            // Otherwise the lease is treated as lost and the write fails.
            val inbox = requireNotNull(db.syncLedgerDao().getInbox(shopId, context.inboxEventId))
            check(
                inbox.state == "RECEIVED" &&
                    inbox.receivedAt == context.inboxLeaseReceivedAtMillis,
            ) {
                "订单命令 Inbox 租约已经失效"
            }
            rows.put(
                "sync_inbox_event",
                fields(inbox.copy(processedAt = System.currentTimeMillis())),
                fields(inbox),
            )
        }
        // These mirror the deletes above. With replaceItems only the new rows remain; otherwise
        // old rows plus new ones form the after state.
        val detailsAfter =
            (if (replaceItems) emptyList() else oldDetails.filter { it.id != detail.id }) + detail
        val itemsAfter = (if (replaceItems) emptyList() else oldGoods) + goods
        val packagesAfter =
            (if (replaceItems) emptyList() else oldPackages) + packages
        val paymentsAfter = db.orderPaymentDao().getByOrderId(orderId, shopId)
        // A null records argument keeps the stored taxes and additional rows in the bundle.
        val taxesAfter = records?.taxes ?: oldTaxes
        val additionalAfter = records?.additional ?: oldAdditional
        val processesAfter = db.orderProcessDao().getByOrderIds(shopId, listOf(orderId)) + processes
        val bundle = OrderSyncBundle(
            order, deskRecord, detailsAfter, itemsAfter, packagesAfter, paymentsAfter,
            taxes = taxesAfter, additional = additionalAfter, processes = processesAfter,
        )
        // A dry run only needs the resulting bundle, without report rows or payloads.
        if (dryRun) return PreparedOrderWrite(JSONArray(), bundle, JSONArray(), false)
        // Supplying an approval continuation always forces the full price report row.
        val forceFullReport = reportFull || approvalContinuation != null
        if (forceFullReport) {
            val statuses = bundle.details.associate { detail ->
                requireNotNull(detail.id) to detail.approveStatus
            }
            val prices = DpKt.calculate(
                db, order, statuses, bundle.items, bundle.packageItems, token,
            )
            val reportRow = WindowCompat.row(shopId, orderId, prices)
            rows.put(
                reportRow,
                db.coreKeyValueDao().getByKey(reportRow.key),
            )
        }
        // The flow config is read before prepareSubmission and compared afterwards. A change in
        // between fails the write instead of overwriting it.
        val flowConfigBefore = db.orderFlowConfigDao().getById(orderId)
        val prepared = OrderReportRemoteRepository.prepareSubmission(db, bundle, token)
        prepared.flowConfig?.let { config ->
            check(db.orderFlowConfigDao().getById(orderId) == flowConfigBefore) {
                "PREPARED_FLOW_CONFIG_CHANGED"
            }
            rows.put(
                config,
                flowConfigBefore,
            )
        }
        val orderBodies = JSONArray().apply {
            add(
                JSONObject().apply {
                    put("kind", "ORDER")
                    put("orderId", orderId)
                    put("body", prepared.body)
                },
            )
        }
        val deskBody = JSONArray()
        desk?.let { desk ->
            val status = desk.useStatus
            deskBody.add(
                JSONObject().apply {
                    put("kind", "DESK")
                    // The backend is notified only when useStatus differs from the old desk. A
                    // desk with no old row counts as changed unless its status is null.
                    put("reportBackend", oldDesk?.useStatus != status)
                    put(
                        "body",
                        JSONObject().apply {
                            put("desk", JSON.toJSON(desk, SerializeConfig.globalInstance))
                            put(
                                "record",
                                JSON.toJSON(
                                    deskRecord,
                                    SerializeConfig.globalInstance,
                                ),
                            )
                            put("status", status)
                        },
                    )
                },
            )
        }
        // The last flag is true only when inventory deltas were queued.
        return PreparedOrderWrite(
            orderBodies,
            bundle,
            deskBody,
            goodsDeltas.isNotEmpty(),
        )
    }

}
