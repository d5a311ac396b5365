package com.selvero.xyxpos.core.data.order

import androidx.compose.ui.unit.prepare
import androidx.core.os.HandlerCompat
import androidx.room.util.CursorUtil

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializeConfig
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import java.util.concurrent.CancellationException

object KdsStateStore {

    // Deletes rows whose id vanished and upserts rows that changed; current ids must be unique and positive.
    private fun <T> replaceRows(
        rows: PreparedMutationRows, tableName: String, previousRows: List<T>, currentRows: List<T>,
        key: (T) -> Long?, upsert: (T, T?) -> Unit,
    ) {
        val previous = previousRows.associateBy { key(it) }
        val current = currentRows.associateBy { key(it) }
        // Current ids must be non-null, positive and unique; the map having fewer entries than the
        // list means an id repeated.
        require(current.size == currentRows.size && current.keys.all { it != null && it > 0L })
        // Ids present before but absent now are deleted by id; nulls are never in current, so a
        // null previous key is deleted too.
        previous.keys.filterNot { it in current }.forEach { rows.delete(tableName, mapOf("id" to it)) }
        // Unchanged rows are skipped; the previous row, or null for a new id, is passed to upsert.
        current.forEach { (id, row) -> if (row != previous[id]) upsert(row, previous[id]) }
    }

    @JvmStatic
    fun prepareProcesses(
        rows: PreparedMutationRows, token: ShopDataScopeToken, record: DeskRecordEntity,
        processes: List<OrderProcessEntity>, ownerSn: String,
    ) {
        processes.forEach { process ->
            require(process.deptId == token.shopId && process.recordId == record.id)
            val prepared = CursorUtil.prepareLocal(process, ownerSn, emptyList())
            put(rows, process)
            prepared.links.forEach { put(rows, it, null) }
            put(rows, prepared.task, null)
        }
    }

    @JvmStatic
    fun prepareReceipt(
        database: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        context: OrderMutationCommitContext,
        result: OrderMutationCommitResult,
    ) {
        // The shop scope is checked before and after preparation, so a scope change in between
        // fails the whole receipt.
        ShopDataScope.requireUnchanged(token)
        require(context.writeAuthority.shopId == token.shopId && context.orderId == result.orderId)
        put(rows, HandlerCompat.prepareCommitted(context, result, token.shopId), null)
        prepare(context, token.shopId)?.let { put(rows, it, null) }
        val inbox = requireNotNull(database.syncLedgerDao().getInbox(token.shopId, context.inboxEventId))
        // The inbox event must still be RECEIVED with the exact receivedAt this context leased;
        // any other state or time means the lease is lost and the receipt fails.
        check(
            inbox.state == "RECEIVED" &&
                inbox.receivedAt == context.inboxLeaseReceivedAtMillis,
        ) {
            "订单命令 Inbox 租约已经失效"
        }
        // Marks the event finished, passing the current row as the prior state.
        rows.put("sync_inbox_event", fields(inbox.copy(finishedAt = System.currentTimeMillis())), fields(inbox))
        ShopDataScope.requireUnchanged(token)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderFlowConfigEntity, entity: OrderFlowConfigEntity?) {
        rows.put("order_flow_config", fields(value), entity?.let { fields(it) })
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, entity: OrderProcessEntity) {
        rows.put("order_process", entity.fields(), null)
    }

    private fun OrderProcessEntity.fields(): LinkedHashMap<String, Any?> = linkedMapOf(
        "id" to id, "record_id" to recordId, "process_type" to processType,
        "operation_source" to operationSource, "create_by" to createBy, "create_time" to createTime,
        "description" to description, "dept_id" to deptId, "order_id" to orderId,
        "operator_id" to operatorId, "operator_name" to operatorName, "order_sn" to orderSn,
        "goods_id" to goodsId, "goods_snapshot_id" to goodsSnapshotId,
        "operation_quantity" to operationQuantity, "authorizer_id" to authorizerId,
        "authorizer_name" to authorizerName, "authorization_time" to authorizationTime,
        "order_amount" to orderAmount, "impact_amount" to impactAmount,
        "before_amount" to beforeAmount, "after_amount" to afterAmount,
        "reason_id" to reasonId, "reason_type" to reasonType, "reason_text" to reasonText,
        "reason_remark" to reasonRemark, "order_type" to orderType,
        "settle_time" to settleTime, "business_date" to businessDate,
        "source_desk_name" to sourceDeskName, "target_desk_name" to targetDeskName,
    )

    private fun HoldOrderEntity.fields(): LinkedHashMap<String, Any?> = linkedMapOf(
        "id" to id, "dept_id" to deptId, "order_type" to orderType,
        "table_name" to tableName, "waiter_name" to waiterName, "total_amount" to totalAmount,
        "item_count" to itemCount, "remark" to remark, "create_time" to createTime,
        "is_deleted" to isDeleted, "deleted_at" to deletedAt,
    )

    @JvmStatic
    fun rebindForOrdersInTransaction(db: CoreRoomDatabase, token: ShopDataScopeToken, orderIds: List<Long>?) {
        ShopDataScope.requireUnchanged(token)
        // Must be called inside an open transaction.
        check(db.inTransaction())
        // A failing snapshot is logged and skipped so the rest still rebind; cancellation is
        // rethrown, not swallowed.
        loadForOrders(db, token.shopId, orderIds) { it }.mapNotNull { snapshot ->
            try {
                saveInTransaction(db, snapshot, token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logKitchenFailure(token, snapshot, e)
                null
            }
        }
        ShopDataScope.requireUnchanged(token)
    }

    @JvmStatic
    fun request(
        desk: DeskInfoEntity, record: DeskRecordEntity?, token: ShopDataScopeToken, reportBackend: Boolean,
    ): JSONObject {
        val shopId = token.shopId
        require(
            desk.deptId == shopId &&
                (record == null || (record.deptId == shopId && record.deskId == desk.id)),
        )
        val request = JSONObject()
        request.put("kind", "DESK")
        // The flag is left out entirely when false.
        if (reportBackend) {
            request.put("reportBackend", true)
        }
        val body = JSONObject()
        body.put("desk", JSON.toJSON(desk, SerializeConfig.globalInstance))
        body.put("record", JSON.toJSON(record, SerializeConfig.globalInstance))
        body.put("status", desk.useStatus)
        request.put("body", body)
        return request
    }

    @JvmStatic
    fun requireFromStorageValue(value: String?): OrderLifecycleStatus {
        // Locale.ROOT keeps uppercasing independent of device locale; a null value never matches
        // and fails.
        val normalized = value?.trim()?.uppercase(Locale.ROOT)
        return requireNotNull(OrderLifecycleStatus.entries.firstOrNull { it.storageValue == normalized }) {
            "未知订单业务状态 value=$value"
        }
    }

    @JvmStatic
    fun rootKey(shopId: Long, itemId: Long): String = "kds_item_root:$shopId:$itemId"

    @JvmStatic
    fun saleMultiplier(item: OrderGoodsItemEntity, count: Int): BigDecimal {
        // A zero or negative count contributes nothing, even for weighed dishes.
        if (count <= 0) {
            return BigDecimal.ZERO
        }
        if (item.weightDishes == true) {
            // Weighed dishes sell by their positive quantity only.
            return item.quantity?.takeIf { it.signum() > 0 } ?: BigDecimal.ZERO
        }
        // For example, a count of 3 gives a multiplier of 3.
        return BigDecimal.valueOf(count.toLong())
    }

    // Order fields with decimals stripped of trailing zeros, so equal amounts compare equal.
    private fun normalized(entity: OrderInfoEntity) = fields(entity).mapValues { (_, value) ->
        if (value is BigDecimal) {
            // Zero is rebuilt with scale 0 so that 0.00 and 0 come out identical and compare equal
            // under equals, which checks scale.
            if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros()
        } else {
            value
        }
    }
}
