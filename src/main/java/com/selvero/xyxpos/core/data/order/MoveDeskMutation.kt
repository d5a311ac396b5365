/*
 * Validates one order against the revision and desk record captured in the commit context, then
 * stages rows that move the order's whole desk-record group to targetDeskId. It is invoked with
 * the shop scope token and a PreparedMutationRows builder. The source desk id, source record id
 * and staged orders are written back through the three ObjectRef cells for the caller to read. If
 * the order already sits on the target desk, only a receipt is staged and the sync array is empty.
 * Otherwise it frees the source desk, reissues the desk record under a new id, bumps every order's
 * revision and stages a receipt; the scope token is checked unchanged on entry and again before
 * returning.
 */
package com.selvero.xyxpos.core.data.order


import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils

import kotlin.jvm.internal.Ref

/**
 * Prepares the local mutation that moves an order group from its current desk to [targetDeskId].
 */
internal class MoveDeskMutation(
    private val token: ShopDataScopeToken,
    private val repository: LocalTableOrderRepository,
    private val orderId: Long,
    private val shopId: Long,
    private val context: OrderMutationCommitContext,
    private val deskIdRef: Ref.ObjectRef<Long>,
    private val deskRecordIdRef: Ref.ObjectRef<Long>,
    private val targetDeskId: Long,
    private val ordersRef: Ref.ObjectRef<List<OrderInfoEntity>>,
    private val remark: String
) : (Any?, Any?) -> Any? {
    /**
     * Both arguments are cast unchecked, so passing anything other than a ShopDataScopeToken and a
     * PreparedMutationRows fails with a ClassCastException before any check runs.
     */
    override fun invoke(scopeToken: Any?, preparedRows: Any?): Any? {
        val commandId = context.commandId
        val copiedToken = scopeToken as ShopDataScopeToken
        val rows = preparedRows as PreparedMutationRows
        // The token given at call time must equal the one this mutation was built with; otherwise
        // require throws IllegalArgumentException.
        require(copiedToken == token)
        ShopDataScope.requireUnchanged(token)
        val order = repository.orderInfoDao.getByIdForShop(orderId, shopId)
            ?: LocalTableOrderRepository.orderChanged(orderId, targetDeskId, shopId)
        val orderStatus = order.orderStatus
        val orderRevision = order.revision
        // A stored revision of null counts as changed. For example, with a base revision of 7 and
        // a stored revision of 8, the move is refused.
        if (orderRevision == null || orderRevision != context.baseOrderRevision) {
            throw IllegalArgumentException("换桌订单基线已变化")
        }
        val currentDeskRecordId = order.deskRecordId
            ?: LocalTableOrderRepository.orderChanged(orderId, targetDeskId, shopId)
        val expectedDeskRecordId = context.expectedDeskRecordId
        // A missing expected record id is refused just like a mismatch, so the move only goes
        // ahead when the caller pinned the exact open record.
        if (expectedDeskRecordId == null || currentDeskRecordId != expectedDeskRecordId) {
            throw IllegalArgumentException("换桌开桌记录已变化")
        }
        val record = repository.deskRecordDao.getById(currentDeskRecordId, shopId)
            ?: LocalTableOrderRepository.orderChanged(orderId, targetDeskId, shopId)
        val sourceDeskId = record.deskId
            ?: LocalTableOrderRepository.orderChanged(orderId, targetDeskId, shopId)
        if (Trace.currentDesk(repository.database, record, shopId) == null) {
            LocalTableOrderRepository.orderChanged(orderId, targetDeskId, shopId)
        }
        // Both cells are filled before the same-desk branch, so the caller sees the source desk
        // and record even when nothing moves.
        deskIdRef.element = sourceDeskId
        deskRecordIdRef.element = currentDeskRecordId
        val orders = ordersRef
        // In this branch the group is reread but not rewritten, so the receipt carries the
        // unchanged base revision.
        if (sourceDeskId == targetDeskId) {
            // Already on the target desk: only the receipt is recorded.
            orders.element = repository.orderInfoDao.getByDeskRecordId(currentDeskRecordId, shopId)
            KdsStateStore.prepareReceipt(
                repository.database,
                rows,
                copiedToken,
                context,
                OrderMutationCommitResult(
                    commandId,
                    orderId,
                    orderRevision,
                    affectedOrderIds = orders.element.map { entity -> requireNotNull(entity.id) }
                )
            )
            // The empty JSONArray means this branch has nothing to sync.
            return PreparedLocalMutation(rows.build(), JSONArray(), Unit)
        }
        val oldDeskSnapshot = repository.deskInfoDao.getById(sourceDeskId, shopId) ?: throw OrderMoveDeskFailure(
            OrderMoveDeskFailureReason.DESK_MISSING,
            "原桌资料缺失 deskId=$sourceDeskId shopId=$shopId"
        )
        val sourceDeskName = oldDeskSnapshot.name
        val targetDeskOld = repository.deskInfoDao.getById(targetDeskId, shopId) ?: throw OrderMoveDeskFailure(
            OrderMoveDeskFailureReason.DESK_MISSING,
            "目标桌资料缺失 deskId=$targetDeskId shopId=$shopId"
        )
        val targetDeskName = targetDeskOld.name
        val useStatus = targetDeskOld.useStatus
        val areaId = targetDeskOld.areaId
        // The target desk qualifies only when its useStatus equals the EMPTY remote value; any
        // other value rejects the move as occupied.
        if (useStatus != DeskStatusEnum.EMPTY.remoteValue) {
            throw OrderMoveDeskFailure(
                OrderMoveDeskFailureReason.TARGET_OCCUPIED,
                "目标桌当前不是空桌 orderId=$orderId desk=$targetDeskOld"
            )
        }
        // Close any records still active on the target desk.
        repository.deskRecordDao.getActiveRecordsByDeskId(targetDeskId, shopId).forEach { activeRecord ->
            KdsStateStore.put(
                rows,
                activeRecord.copy(status = false, deskFlowStatus = "EMPTY"),
                activeRecord
            )
        }
        // An area is required because it is written onto every moved order as deskAreaId and must
        // exist for this shop.
        if (areaId == null) {
            throw OrderMoveDeskFailure(
                OrderMoveDeskFailureReason.AREA_MISSING,
                "目标桌未配置区域 desk=$targetDeskOld"
            )
        }
        if (repository.deskAreaDao.getById(areaId, shopId) == null) {
            throw OrderMoveDeskFailure(
                OrderMoveDeskFailureReason.AREA_MISSING,
                "目标桌区域缺失 desk=$targetDeskOld"
            )
        }
        val activeDeskOrders = repository.orderInfoDao.getByDeskRecordId(currentDeskRecordId, shopId)
        // Falls back to the order status when the record's flow status is unknown.
        val deskRecordEntry = DeskLifecycleStatus.entries.firstOrNull { status ->
            status.storageValue.equals(record.deskFlowStatus, ignoreCase = true)
        } ?: if (OrderLifecycleStatus.requireFromStorageValue(orderStatus) in
            setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY)
        ) {
            DeskLifecycleStatus.DINING
        } else {
            DeskLifecycleStatus.EMPTY
        }
        // The lifecycle chosen above becomes the target desk's new useStatus.
        val deskStatusVar = DeskStatusEnum.fromLifecycleStatus(deskRecordEntry)
        // A fresh record id comes from the cached device serial. The require below insists that it
        // is positive and differs from the old id.
        val newRecordId = GenerateUtils.generateDeskRecordId(DeviceIdentifierUtils.cachedDeviceSn())
        val operatorName = context.processOperatorName
        val remoteOperatorName = operatorName ?: ""
        val newDeskId = targetDeskOld.id
        val oldRecordId = record.id ?: throw IllegalArgumentException("移桌开桌记录缺少主键")
        require(newRecordId > 0L && newRecordId != oldRecordId)
        if (oldDeskSnapshot.id != sourceDeskId) {
            throw IllegalArgumentException("移桌源桌台与开桌记录不一致")
        }
        // The source desk, the target desk and the old record must all carry the current shop as
        // deptId.
        if (oldDeskSnapshot.deptId != shopId || targetDeskOld.deptId != shopId || record.deptId != shopId) {
            throw IllegalArgumentException("移桌数据不属于当前店铺")
        }
        if (sourceDeskId == newDeskId) {
            throw IllegalArgumentException("移桌源桌台与目标桌台相同")
        }
        if (activeDeskOrders.isEmpty()) {
            throw IllegalArgumentException("移桌开桌记录未关联订单")
        }
        if (activeDeskOrders.none { entity -> entity.id == orderId }) {
            throw IllegalArgumentException("移桌订单不属于当前开桌记录")
        }
        // Every order in the group must point at the old record and the shop, so the group is
        // moved whole or not at all.
        if (!activeDeskOrders.all { entity ->
                entity.deskRecordId == oldRecordId && entity.deptId == shopId
            }) {
            throw IllegalArgumentException("移桌订单组关联不完整")
        }
        val activeOrderIds = activeDeskOrders.mapNotNullTo(LinkedHashSet()) { entity -> entity.id }
        // The record keeps its own orderId when that order is still in the group. For example,
        // with group {42, 57} and record.orderId 42, moving 57 keeps 42; with record.orderId 99,
        // the new record uses 57.
        val resultOrderId = record.orderId?.takeIf { recordOrderId -> recordOrderId in activeOrderIds } ?: orderId
        // Each order in the group is staged with the new record, desk and area plus a revision
        // from nextOrderRevision.
        val preparedOrders = activeDeskOrders.map { existing ->
            val nextRevision = nextOrderRevision(existing.revision)
            existing.copy(
                deskRecordId = newRecordId,
                deskId = newDeskId,
                deskAreaId = areaId,
                revision = nextRevision,
                updateBy = remoteOperatorName,
                updateTime = remark
            )
        }
        // The source desk is freed, while the target takes the status derived from the record
        // lifecycle.
        val oldDeskUpdated = oldDeskSnapshot.copy(useStatus = DeskStatusEnum.EMPTY.remoteValue)
        val targetDeskUpdated = targetDeskOld.copy(useStatus = deskStatusVar.remoteValue)
        // The new record copies all other fields of the old one; only its id, desk, order and
        // audit fields change.
        val newRecord = record.copy(
            id = newRecordId,
            deskId = newDeskId,
            orderId = resultOrderId,
            createTime = remark,
            updateBy = remoteOperatorName,
            updateTime = remark
        )
        // The old record is kept as a closed copy, marked inactive with an EMPTY flow status.
        val closedRecord = record.copy(
            closeTime = remark,
            status = false,
            deskFlowStatus = "EMPTY",
            updateBy = context.processOperatorName,
            updateTime = remark
        )
        // single throws unless exactly one prepared order has the same id, so an order with a null
        // or duplicate id aborts here.
        val updates = activeDeskOrders.map { existing ->
            val update = KdsStateStore.load(repository.database, existing, copiedToken)
            val next = update.next
            update.next = next.copy(
                order = preparedOrders.single { prepared -> prepared.id == existing.id },
                deskRecord = newRecord.copy(
                    orderFlowStatus = orderStatus ?: record.orderFlowStatus,
                    deskFlowStatus = deskRecordEntry.storageValue
                )
            )
            update
        }
        val newDeskRecordId = newRecord.id
        val orderSource = order.orderSource ?: "CASHIER"
        // For example, desks named A1 and B2 give "A1 -> B2", and unnamed desks 12 and 15 give "12
        // -> 15".
        val moveDescription = "${sourceDeskName ?: sourceDeskId} -> ${targetDeskName ?: targetDeskId}"
        val fromDeskName = sourceDeskName ?: sourceDeskId.toString()
        val toDeskName = targetDeskName ?: targetDeskId.toString()
        val movedOrder = preparedOrders.single { prepared -> prepared.id == orderId }
        val moveProcess = repository.buildOrderProcess(
            copiedToken,
            newDeskRecordId,
            OrderProcessType.MOVE_TABLE,
            orderSource,
            moveDescription,
            remark,
            orderId,
            context = context,
            currentOrder = movedOrder,
            tableId = fromDeskName,
            testTableId = toDeskName
        )
        // Only the moved order's update receives the move process; the rest of the group moves
        // without one.
        val movedUpdate = updates.single { update -> update.next.order.id == orderId }
        val movedNext = movedUpdate.next
        movedUpdate.next = movedNext.copy(processes = movedNext.processes + moveProcess)
        // Desk changes and the record close are passed as before/after pairs alongside the order
        // updates. The returned array is what this mutation hands back for syncing.
        val syncArray = KdsStateStore.prepare(
            repository.database,
            rows,
            copiedToken,
            updates,
            listOf(Pair(oldDeskSnapshot, oldDeskUpdated), Pair(targetDeskOld, targetDeskUpdated)),
            ownerSn = LocalTableOrderRepository.localSn(),
            deskRecords = listOf(Pair(record, closedRecord))
        )
        // The cell now holds the staged copies, so the caller sees the new revisions.
        ordersRef.element = preparedOrders
        val database = repository.database
        // Unlike the same-desk branch, the receipt reports the moved order's new revision.
        val movedRevision = requireNotNull(ordersRef.element.single { entity -> entity.id == orderId }.revision)
        KdsStateStore.prepareReceipt(
            database,
            rows,
            copiedToken,
            context,
            OrderMutationCommitResult(
                commandId,
                orderId,
                movedRevision,
                affectedOrderIds = ordersRef.element.map { entity -> requireNotNull(entity.id) }
            )
        )
        // The scope is checked again after staging so that a shop change during preparation is
        // caught before the rows are built.
        ShopDataScope.requireUnchanged(token)
        return PreparedLocalMutation(rows.build(), syncArray, Unit)
    }
}
