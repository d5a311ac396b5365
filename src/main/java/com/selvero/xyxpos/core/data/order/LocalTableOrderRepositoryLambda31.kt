/*
 * Both extension builders on LocalTableOrderRepository return lambdas that take the current shop
 * scope token and a PreparedMutationRows accumulator, check the live state, stage row changes and
 * return a PreparedLocalMutation built from those rows. Each lambda first requires the token it
 * receives to equal the one captured when it was built. The takeout lambda deletes a hold order,
 * advances its revision and stages a command receipt. The desk-opening lambda is made repeatable
 * through a key-value receipt keyed by shop, source serial and command id, so replaying the same
 * command returns the earlier desk record.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager

/**
 * Builds a mutation that deletes the hold_order row, bumps the order revision, stamps the
 * operator and update time and writes a receipt for the command.
 */
internal fun LocalTableOrderRepository.takeoutHoldMutation(
    token: ShopDataScopeToken,
    holdId: Long,
    deptId: Long,
    expectedOrder: OrderInfoEntity,
    context: OrderMutationCommitContext,
    inventoryWriteAuthority: GoodsInventoryWriteAuthority,
): (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<*> = { currentToken, preparedRows ->
    require(currentToken == token)
    if (holdOrderDao.getById(holdId, deptId) == null) {
        // error throws IllegalStateException when no hold row exists for this holdId and deptId,
        // so a second takeout of the same hold fails before any row is staged.
        error("挂单已被取出或删除 holdId=$holdId")
    }
    check(loadOrderById(holdId) == expectedOrder) { "挂单已变化，请重新读取 holdId=$holdId" }
    val local = KdsStateStore.load(database, expectedOrder, token)
    preparedRows.markDeleted("hold_order", mapOf("id" to holdId))
    val nextOrder = expectedOrder.copy(
        revision = nextOrderRevision(expectedOrder.revision),
        updateBy = context.processOperatorName,
        updateTime = CoreTimeManager.currentUtcDateTime(),
    )
    val next = local.next.copy(order = nextOrder)
    local.next = next
    val holdRequests = if (expectedOrder.reported) {
        // For an order already reported, only the new order row is staged, with expectedOrder as
        // its prior value, and no hold requests are returned.
        KdsStateStore.put(preparedRows, next.order, expectedOrder)
        JSONArray()
    } else {
        // An unreported order goes through prepare instead, and whatever that returns becomes
        // holdRequests in the returned mutation.
        KdsStateStore.prepare(database, preparedRows, token, listOf(local))
    }
    val revision = requireNotNull(local.next.order.revision).toInt()
    // Details without a lot number sort last.
    val firstLotDetailId = local.next.details.minByOrNull { it.lotNum ?: Int.MAX_VALUE }?.id
    KdsStateStore.prepareReceipt(
        database,
        preparedRows,
        token,
        context,
        OrderMutationCommitResult(
            context.commandId,
            holdId,
            revision,
            firstLotDetailId,
        ),
    )
    GoodsInventoryWriteAuthorityRegistry.requireCurrent(inventoryWriteAuthority)
    PreparedLocalMutation(preparedRows.build(), holdRequests, local.next.order)
}

/**
 * Builds the desk-opening lambda; checkpoint runs once on entry and again after all rows are
 * staged, so a caller can abort either before any work or before the mutation is built. The
 * receipt key joins the command's shopId, sourceSn and commandId, while desk lookups use the
 * separate shopId and deskId arguments.
 */
internal fun LocalTableOrderRepository.deskOpeningMutation(
    checkpoint: () -> Unit,
    expectedToken: ShopDataScopeToken,
    opening: DeskOpeningCommand,
    shopId: Long,
    deskId: Long,
    openTime: String,
): (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<*> = { token, preparedRows ->
    checkpoint()
    require(token == expectedToken)
    val keyValueDao = database.coreKeyValueDao()
    val committedOpeningKey = "desk_open_receipt:${opening.shopId}:${opening.sourceSn}:${opening.commandId}"
    val committed = keyValueDao.getByKey(committedOpeningKey)
    if (committed != null) {
        // A receipt under this key must match the encoded command exactly; a command reusing the
        // key with different content fails with IllegalArgumentException.
        require(committed.value == opening.encode().toString()) { "开桌命令身份与原收据不一致" }
        // On replay nothing new is staged, and the desk record created by the first run must still
        // exist or requireNotNull throws.
        val record = requireNotNull(deskRecordDao.getById(opening.recordId, shopId))
        PreparedLocalMutation(
            preparedRows.build(),
            JSONArray(),
            record,
        )
    } else {
        // A non-null queue ticket id marks a queue-based opening, which changes how a missing desk
        // is reported and adds the ticket checks below.
        val queueTicketId = opening.diningQueueTicketId
        val desk = deskInfoDao.getById(deskId, shopId)
        // A missing desk fails a plain opening with IllegalStateException, but a queue-based
        // opening is logged and rejected with DeskOpeningRejectedException.
        if (desk == null) {
            if (queueTicketId == null) {
                error("开桌失败：桌台不存在 deskId=$deskId shopId=$shopId")
            }
            CoreLogger.w(
                "mDeskClear",
                "排队开桌拒绝，本店桌台不存在 token=$token command=${opening.encode()}",
            )
            throw DeskOpeningRejectedException()
        }
        // Only a desk whose use status maps to EMPTY can be opened; any other status is rejected.
        if (DeskStatusEnum.fromValue(desk.useStatus) != DeskStatusEnum.EMPTY) {
            throw DeskOpeningRejectedException()
        }
        if (queueTicketId != null) {
            val ticket = database.diningQueueDao().ticket(shopId, queueTicketId)
            // Seating needs the ticket to exist, be WAITING or MISSED, match the diner count and
            // the desk's status flag to be true; for example, a WAITING ticket for 4 guests opened
            // with 3 diners is rejected.
            val seatable = ticket != null &&
                (ticket.status == "WAITING" || ticket.status == "MISSED") &&
                ticket.guests == opening.dinerNumber &&
                desk.status == true
            if (!seatable) {
                throw DeskOpeningRejectedException()
            }
            // The ticket is staged as SEATED, with closedAt in epoch milliseconds and links to the
            // desk and the new desk record.
            preparedRows.updateFields(
                "dining_queue_ticket",
                mapOf("id" to queueTicketId),
                mapOf(
                    "status" to "SEATED",
                    "closedAt" to System.currentTimeMillis(),
                    "deskId" to deskId,
                    "deskName" to desk.name,
                    "deskRecordId" to opening.recordId,
                ),
            )
        }
        // Every record still active on this desk is staged as closed (status false, flow EMPTY),
        // each with its current row as the prior value, before the new record is added.
        deskRecordDao.getActiveRecordsByDeskId(deskId, shopId).forEach { record ->
            KdsStateStore.put(
                preparedRows,
                record.copy(
                    status = false,
                    deskFlowStatus = "EMPTY",
                ),
                record,
            )
        }
        CoreLogger.i("mDeskClear", "开台开始 command=${opening.encode()} token=$expectedToken")
        val deskRecord = LocalTableOrderRepository.buildDeskRecord(
            deskId,
            opening.dinerNumber,
            opening.memberId,
            opening.memberText,
            opening.serviceStaffText,
            opening.remark,
            openTime,
            deviceSn,
            opening.recordId,
            opening.operatorName ?: "",
        )
        // From this base row only the ids, order, goods, type and amount fields are reused below;
        // authorizer and reason fields other than reasonText are set to null.
        val deskRecordProcess = buildOrderProcess(
            token,
            deskRecord.id,
            OrderProcessType.OPEN_TABLE,
            "CASHIER",
            "开桌",
            openTime,
        )
        // The process row is rebuilt so that it carries the command's operator.
        val processes = listOf(
            OrderProcessEntity(
                id = deskRecordProcess.id,
                recordId = deskRecordProcess.recordId,
                deptId = deskRecordProcess.deptId,
                orderId = deskRecordProcess.orderId,
                operatorId = opening.operatorId,
                goodsId = deskRecordProcess.goodsId,
                goodsSnapshotId = deskRecordProcess.goodsSnapshotId,
                authorizerId = null,
                authorizerName = null,
                processType = deskRecordProcess.processType,
                operationSource = deskRecordProcess.operationSource,
                createBy = opening.operatorName,
                createTime = deskRecordProcess.createTime,
                description = deskRecordProcess.description,
                operatorName = opening.operatorName,
                orderSn = deskRecordProcess.orderSn,
                authorizationTime = null,
                reasonId = null,
                reasonType = null,
                reasonText = deskRecordProcess.reasonText,
                reasonRemark = null,
                orderType = deskRecordProcess.orderType,
                settleTime = deskRecordProcess.settleTime,
                businessDate = deskRecordProcess.businessDate,
                sourceDeskName = deskRecordProcess.sourceDeskName,
                targetDeskName = deskRecordProcess.targetDeskName,
                operationQuantity = deskRecordProcess.operationQuantity,
                orderAmount = deskRecordProcess.orderAmount,
                impactAmount = deskRecordProcess.impactAmount,
                beforeAmount = deskRecordProcess.beforeAmount,
                afterAmount = deskRecordProcess.afterAmount,
            ),
        )
        // The desk's use status becomes USING, and the unchanged desk is passed alongside it as
        // the prior value.
        val openedDesk = desk.copy(
            useStatus = DeskStatusEnum.USING.remoteValue,
        )
        val result = KdsStateStore.prepare(
            preparedRows,
            token,
            openedDesk,
            desk,
            deskRecord,
            null,
            processes,
            LocalTableOrderRepository.localSn(),
        )
        // Only JSONObject entries among the desk publications get reportBackend set to true; other
        // entries pass through unchanged.
        result.filterIsInstance<JSONObject>().forEach { item ->
            item.put("reportBackend", true)
        }
        // The receipt is staged with the same rows as the opening, so a later replay of this
        // command takes the receipt branch above.
        KdsStateStore.put(
            preparedRows,
            CoreKeyValueEntity(
                committedOpeningKey,
                opening.encode().toString(),
            ),
            null,
        )
        checkpoint()
        // No requests are returned here; the desk publications and the queue ticket id travel in
        // their own fields.
        PreparedLocalMutation(
            preparedRows.build(),
            JSONArray(),
            deskRecord,
            deskPublications = result,
            diningQueueTicketId = opening.diningQueueTicketId,
        )
    }
}
