/*
 * Applies a terminal approval status to one pending order detail and reports the outcome through
 * four Ref holders, which are written in place and never reset. It reads the detail, and only when
 * it is still INIT and the conditional update touches exactly one row does it go on. On approval
 * it diffs occupancies computed before and after the change into inventory deltas and saves the
 * new state. When shouldMarkFirstH5OrderRejected held beforehand, it marks the parent order REFUSE
 * and recalculates the desk and desk record. It then retains the audit snapshot deletion, removes
 * continuations only on refusal, and re-checks the inventory write authority and execution
 * validity before setting `resolved`.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.sync.pickup.read
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlin.jvm.internal.Ref

/**
 * Resolves one pending detail. Results go back through the Ref holders, and `resolved` becomes
 * true only after every write and both validations have completed.
 */
class PendingApprovalResolution(
    private val validateExecution: () -> Unit,
    private val dao: OrderInfoDetailDao,
    private val detailId: Long,
    private val token: ShopDataScopeToken,
    private val status: OrderApprovalStatus,
    private val recordAuditor: Boolean,
    private val auditorName: String?,
    private val reason: String?,
    private val database: CoreRoomDatabase,
    private val authority: GoodsInventoryWriteAuthority,
    private val resolvedOrderId: Ref.ObjectRef<Long?>,
    private val resolved: Ref.BooleanRef,
    private val cleanedDeskRecordId: Ref.ObjectRef<Long?>,
    private val deskPublished: Ref.BooleanRef,
) : () -> Unit {
    /**
     * Validation runs before any read, so a failing check throws before anything is touched. A
     * null from getById for this shop returns with nothing written.
     */
    override fun invoke() {
        validateExecution.invoke()
        val shopId = token.shopId
        val requestedDetail = dao.getById(detailId, shopId)
        if (requestedDetail != null) {
            val requestedOrderId = requestedDetail.orderId
            val requestedApproveStatus = requestedDetail.approveStatus
            // This single timestamp is shared by the audit time, the refused order's update time,
            // the desk record's update time and any new close time, so they all match.
            val transitionedAtUtc = CoreTimeManager.currentUtcDateTime()
            // Computed before the status update, so the requested detail is still INIT in this
            // list and cannot count as PASS.
            val shouldCloseDeskRecord = requestedOrderId != null &&
                OrderApprovalManager.shouldMarkFirstH5OrderRejected(
                    source = requestedDetail.source,
                    sourceSn = requestedDetail.sourceSn,
                    lotNum = requestedDetail.lotNum,
                    terminalStatus = status,
                    orderApproveStatuses = dao
                        .getByOrderId(requestedOrderId, shopId)
                        .map { detail -> detail.approveStatus },
                )
            // Details not in INIT are left alone and every Ref keeps its value.
            if (requestedApproveStatus == "INIT") {
                // The reason is trimmed and blank text becomes null, so "  late " is stored as
                // "late" and "   " as null. Without auditor recording, the audit name is written
                // as "" and the audit time as null.
                val affectedDetails = dao.resolvePendingApproval(
                    approveStatus = status.name,
                    auditName = if (recordAuditor) auditorName else "",
                    auditTime = if (recordAuditor) transitionedAtUtc else null,
                    finalApproveStatusText = status.name,
                    cancelApprovingPromptText = reason?.trim()?.takeIf(String::isNotBlank),
                    detailId = detailId,
                    shopId = shopId,
                )
                // Any count other than 1 skips all follow-up work and leaves `resolved` false.
                if (affectedDetails == 1) {
                    // Only the approval branch touches inventory, and it relies on the caller's
                    // transaction.
                    if (status.approved) {
                        // Fails with IllegalStateException when the caller has not opened a
                        // transaction, before any inventory read.
                        check(database.inTransaction())
                        // An approved detail must belong to an order. A null order id throws here.
                        val approvedOrderId = requireNotNull(requestedOrderId)
                        // Throwing inside the open transaction keeps this approval from being
                        // committed without its inventory change.
                        val preApprovalOrder = requireNotNull(
                            database.orderInfoDao().getByIdForShop(approvedOrderId, shopId),
                        ) {
                            "审核库存缺少原父单，回滚本次审核以保留恢复责任 orderId=$approvedOrderId detail=$requestedDetail token=$token"
                        }
                        // Goods and packages are read once and passed to both calculations, so the
                        // pre and post occupancies start from the same item lists.
                        val previousGoods = database.orderGoodsItemDao().getByOrderId(approvedOrderId, shopId)
                        val previousPackages = database.orderPackageItemDao().getByOrderId(approvedOrderId, shopId)
                        val allOrderDetails = database.orderInfoDetailDao().getByOrderId(approvedOrderId, shopId)
                        // Keyed by detail id. A detail without an id throws, and a repeated id
                        // would keep the last status read.
                        val approveStatuses = allOrderDetails.associate {
                            requireNotNull(it.id) to it.approveStatus
                        }
                        // The map was read after the update, so this reflects the detail's new
                        // status.
                        val postApprovalOccupancies = DpKt.calculate(
                            database,
                            preApprovalOrder,
                            approveStatuses,
                            previousGoods,
                            previousPackages,
                            token,
                        )
                        // A stored snapshot wins over recomputing the state before this approval.
                        val existingOccupancySnapshot = WindowCompat.read(database, shopId, approvedOrderId)
                        // Without a snapshot, the requested detail's old status is put back into
                        // the map. For example, {7: PASS, 8: INIT} after approving detail 7
                        // becomes {7: INIT, 8: INIT} for the pre-approval calculation.
                        val preApprovalOccupancies = if (existingOccupancySnapshot != null) {
                            WindowCompat.decode(shopId, approvedOrderId, existingOccupancySnapshot)
                        } else {
                            DpKt.calculate(
                                database,
                                preApprovalOrder,
                                approveStatuses + (requireNotNull(requestedDetail.id) to requestedApproveStatus),
                                previousGoods,
                                previousPackages,
                                token,
                            )
                        }
                        // The deltas run from the pre-approval state to the post-approval state.
                        // The post state is then saved, so a later approval of the same order
                        // reads it back as its snapshot.
                        GoodsInventoryManager.applyDeltas(
                            database = database,
                            deltas = WindowCompat.difference(preApprovalOccupancies, postApprovalOccupancies),
                            reason = "approval_pass",
                            scope = token,
                            authority = authority,
                        )
                        // The post-approval state is saved through the same database handle as the
                        // deltas, inside the caller's transaction.
                        WindowCompat.saveInTransaction(token.shopId, approvedOrderId, database, postApprovalOccupancies)
                    }
                    // The second null test gives a non-null order id for the block, because the
                    // boolean alone does not narrow the type.
                    if (shouldCloseDeskRecord && requestedOrderId != null) {
                        val orderInfoDao = database.orderInfoDao()
                        // The order is read again here rather than reused from the approval
                        // branch, so the refusal sees the row as it stands after any inventory
                        // work.
                        val currentOrder = orderInfoDao.getByIdForShop(requestedOrderId, shopId)
                        val currentStatus = currentOrder?.let {
                            OrderLifecycleStatus.requireFromStorageValue(it.orderStatus)
                        }
                        // A missing order skips the refusal and desk work, but the snapshot and
                        // continuation steps below still run.
                        if (currentOrder != null) {
                            val deskRecordId = currentOrder.deskRecordId
                            // Settled, cancelled, returned or voided orders are not refused. An
                            // order that is already REFUSE is rewritten.
                            if (currentStatus !in setOf(
                                    OrderLifecycleStatus.SETTLE,
                                    OrderLifecycleStatus.CANCEL,
                                    OrderLifecycleStatus.RETURN,
                                    OrderLifecycleStatus.VOID,
                                )
                            ) {
                                val remainingOrder = if (deskRecordId != null) {
                                    // For example, with orders A (the requested one), B in SETTLE
                                    // and C still open on the record, A is excluded and C is
                                    // picked. With only B left, B is picked.
                                    val activeOrders = WindowCompat.resolve(
                                        orderInfoDao.getByDeskRecordId(deskRecordId, shopId),
                                    ).filter {
                                        // Other orders on the same desk record that are still
                                        // live.
                                        it.id != requestedOrderId &&
                                            OrderLifecycleStatus.requireFromStorageValue(it.orderStatus) !in setOf(
                                                OrderLifecycleStatus.REFUSE,
                                                OrderLifecycleStatus.CANCEL,
                                                OrderLifecycleStatus.RETURN,
                                                OrderLifecycleStatus.VOID,
                                            )
                                    }
                                    // Prefer an order that is not yet settled.
                                    activeOrders.firstOrNull { it.orderStatus != "SETTLE" } ?: activeOrders.firstOrNull()
                                } else {
                                    // Without a desk record there is no remaining order, and the
                                    // desk block below is skipped.
                                    null
                                }
                                // A non-blank new reason wins. Otherwise the old reason survives
                                // only if the order was already REFUSE, else it becomes null.
                                val finalCancelReason = reason?.trim()?.takeIf(String::isNotBlank)
                                    ?: currentOrder.reason.takeIf { currentStatus == OrderLifecycleStatus.REFUSE }
                                // The refused copy carries the next revision. updateBy changes
                                // only when the auditor is recorded.
                                val refusedOrder = currentOrder.copy(
                                    orderStatus = "REFUSE",
                                    reason = finalCancelReason,
                                    revision = nextOrderRevision(currentOrder.revision),
                                    updateBy = if (recordAuditor) auditorName else currentOrder.updateBy,
                                    updateTime = transitionedAtUtc,
                                )
                                // Rows deleted in the meantime are left untouched.
                                database.beginTransaction()
                                try {
                                    // A null deptId throws before any write. The finally block
                                    // then ends the transaction without marking it successful.
                                    val storedOrder = orderInfoDao.getIncludingDeleted(
                                        refusedOrder.id,
                                        requireNotNull(refusedOrder.deptId),
                                    )
                                    // The row is written when it is absent or not deleted. Only a
                                    // stored row flagged as deleted is skipped.
                                    if (storedOrder == null || !storedOrder.isDeleted) {
                                        orderInfoDao.updateRow(refusedOrder)
                                        orderInfoDao.markSyncRequired(refusedOrder)
                                    }
                                    // Success is marked only after both the update and the sync
                                    // flag have been written.
                                    database.setTransactionSuccessful()
                                } finally {
                                    database.endTransaction()
                                }
                                // Desk reconciliation runs after the refused order has been
                                // written, so the filtered remaining order excludes it.
                                if (deskRecordId != null) {
                                    val deskRecordDao = database.deskRecordDao()
                                    val currentDeskRecord = deskRecordDao.getById(deskRecordId, shopId)
                                    if (currentDeskRecord != null) {
                                        val remainingDeskId = currentDeskRecord.deskId
                                        // When this check fails, the desk, the record and the desk
                                        // Refs all stay unchanged, and nothing is logged.
                                        if (Trace.canUpdateRecord(database, currentDeskRecord, shopId)) {
                                            // No remaining order gives EMPTY. A settled remaining
                                            // order gives TO_BE_CLEANED, or EMPTY when the record
                                            // has no desk. Anything else gives DINING.
                                            val nextDeskStatus = when {
                                                remainingOrder == null -> DeskLifecycleStatus.EMPTY
                                                // For example, a settled remaining order on desk 12
                                                // gives TO_BE_CLEANED. The same order on a record
                                                // with no desk gives EMPTY.
                                                remainingOrder.orderStatus == "SETTLE" ->
                                                    if (remainingDeskId == null) {
                                                        DeskLifecycleStatus.EMPTY
                                                    } else {
                                                        DeskLifecycleStatus.TO_BE_CLEANED
                                                    }
                                                else -> DeskLifecycleStatus.DINING
                                            }
                                            val deskInfoDao = database.deskInfoDao()
                                            // With no desk id or no stored desk row, updatedDesk
                                            // is null. The desk row is not written and the
                                            // publication is skipped, but the record is still
                                            // updated.
                                            val currentDesk = remainingDeskId?.let { deskInfoDao.getById(it, shopId) }
                                            val updatedDesk = currentDesk?.copy(
                                                status = DeskStatusEnum.fromLifecycleStatus(nextDeskStatus).remoteValue,
                                            )
                                            if (updatedDesk != null) {
                                                deskInfoDao.update(updatedDesk)
                                            }
                                            val recordOrderId = currentDeskRecord.orderId
                                            // For example, an existing close time is kept for
                                            // EMPTY or TO_BE_CLEANED. A null or blank one is
                                            // replaced by the transition timestamp.
                                            val nextCloseTime = if (nextDeskStatus in setOf(
                                                    DeskLifecycleStatus.EMPTY,
                                                    DeskLifecycleStatus.TO_BE_CLEANED,
                                                )
                                            ) {
                                                // An existing non-blank close time is kept, and the
                                                // current time is stamped only when none is set.
                                                currentDeskRecord.closeTime?.takeIf { it.isNotBlank() } ?: transitionedAtUtc
                                            } else {
                                                // A DINING result keeps the record's close time
                                                // unchanged, including null.
                                                currentDeskRecord.closeTime
                                            }
                                            // The record's order id moves only if it pointed at
                                            // the refused order, to the remaining order or to
                                            // null. With no remaining order, the record's status
                                            // falls back to REFUSE.
                                            val updatedRecord = currentDeskRecord.copy(
                                                orderId = if (recordOrderId != requestedOrderId) {
                                                    recordOrderId
                                                } else {
                                                    remainingOrder?.id
                                                },
                                                closeTime = nextCloseTime,
                                                closed = nextDeskStatus != DeskLifecycleStatus.EMPTY,
                                                orderStatus = remainingOrder?.orderStatus ?: "REFUSE",
                                                storageValue = nextDeskStatus.storageValue,
                                                updateBy = if (recordAuditor) auditorName else currentDeskRecord.updateBy,
                                                updateTime = transitionedAtUtc,
                                            )
                                            deskRecordDao.update(updatedRecord)
                                            // The record id is handed back to the caller only for
                                            // desks left to be cleaned.
                                            if (nextDeskStatus == DeskLifecycleStatus.TO_BE_CLEANED) {
                                                cleanedDeskRecordId.element = deskRecordId
                                            }
                                            // A publication is recorded only when a desk row was
                                            // actually updated.
                                            if (updatedDesk != null) {
                                                val requests = JSONArray()
                                                // The request is built from the already-updated desk
                                                // and record, so the publication reflects the values
                                                // just written.
                                                requests.add(KdsStateStore.request(updatedDesk, updatedRecord, token, false))
                                                DeskMutationPublicationStore.recordInTransaction(
                                                    database = database,
                                                    scope = token,
                                                    requests = requests,
                                                )
                                                // Set only after recordInTransaction returns, so a
                                                // throw there leaves deskPublished unchanged.
                                                deskPublished.element = true
                                            }
                                            // The log is written for every record that passed the
                                            // update check, whether or not a desk row changed.
                                            CoreLogger.i(
                                                tag = "OrderApproval",
                                                msg = "首批拒绝桌台收敛 orderId=$requestedOrderId recordId=$deskRecordId deskId=$remainingDeskId remainingOrderId=${remainingOrder?.id} deskStatus=$nextDeskStatus",
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This runs for both pass and refuse, after the detail has changed status.
                    database.orderAuditRequestSnapshotDao().retainDeletion(
                        id = detailId,
                        shopId = token.shopId,
                        retainedOrderId = requestedOrderId,
                        deletedAt = System.currentTimeMillis(),
                    )
                    // Continuations are deleted only on refusal.
                    if (!status.approved) {
                        // The call takes a list, so the single detail is wrapped in a one-element
                        // list.
                        database.orderApprovalContinuationDao().markDeletedByDetailIdsAndShopId(
                            detailIds = listOf(detailId),
                            shopId = shopId,
                        )
                    }
                    // This is written before the final checks, so after a failure below the caller
                    // can see the order id while `resolved` stays false.
                    resolvedOrderId.element = requestedOrderId
                    // These checks run after all writes, and a failure in either leaves `resolved`
                    // false.
                    GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
                    // The second validation catches anything that became invalid while the writes
                    // were running.
                    validateExecution.invoke()
                    resolved.element = true
                }
            }
        }
    }
}
