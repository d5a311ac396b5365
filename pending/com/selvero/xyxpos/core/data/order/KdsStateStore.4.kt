package com.selvero.xyxpos.core.data.order

import androidx.activity.EdgeToEdgeBase
import androidx.compose.ui.unit.DpKt
import androidx.core.view.WindowCompat
import androidx.room.util.CursorUtil
import androidx.tracing.Trace
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import io.reactivex.exceptions.UndeliverableException
import kotlin.coroutines.CoroutineContext
import kotlin.ranges.ClosedDoubleRange

object KdsStateStore : CoroutineContext.Key<CoroutineContext.Element> {

    // Handles the prepared order, desk and process mutations: validates the shop scope,
    // collects the rows to write, builds upload boundaries and assembles the resulting JSON.
    @JvmStatic
    fun prepare(
        db: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        orders: List<PreparedOrderUpdate>,
        desks: List<Pair<DeskInfoEntity, DeskInfoEntity>> = emptyList(),
        manualAdditionalFeeIds: Set<Long> = emptySet(),
        ownerSn: String = "",
        processBoundary: PreparedProcessBoundary? = null,
        inventoryDeltas: List<PreparedGoodsInventoryDelta> = emptyList(),
        closeRequest: OrderCloseRequest? = null,
        deskRecords: List<Pair<DeskRecordEntity?, DeskRecordEntity>> = emptyList(),
        checkPaymentBarrier: Boolean = true
    ): JSONArray {
        // The shop scope is checked before anything is queued, so a shop switch aborts the call
        // with no rows collected.
        ShopDataScope.requireUnchanged(token)
        val records = LinkedHashMap<Long, Pair<DeskRecordEntity?, DeskRecordEntity>>()
        for (pair in deskRecords) {
            // Both sides of a desk-record pair must belong to the token's shop. A null first value
            // means the record has no previous state.
            require(pair.second.deptId == token.shopId && (pair.first == null || pair.first?.deptId == token.shopId))
            // Records are keyed by id so that an order update touching the same record can be
            // checked against this pair. Insertion order fixes the later write order.
            records[requireNotNull(pair.second.id)] = pair
        }
        val addedProcesses = LinkedHashMap<Long, OrderProcessEntity>()
        for (update in orders) {
            // This is an identity check: every update must have been read through this same
            // database instance.
            check(update.database === db) { "PREPARED_ORDER_SOURCE_CHANGED" }
            val before = update.before
            val next = update.next
            require(next.order.id == before.order.id && next.order.deptId == token.shopId)
            // With the barrier on, an order whose payment projection blocks mutation at the
            // current time makes the whole call throw, carrying that order id.
            if (checkPaymentBarrier) {
                val orderId = requireNotNull(next.order.id)
                val projection = PayStatus.load(orderId, db, token)
                if (projection != null && projection.blocksMutationAt(System.currentTimeMillis())) {
                    throw UndeliverableException(orderId)
                }
            }
            put(rows, next.order, before.order)
            val isHostProvider = OrderSyncBridge.isHostProvider
            // This runs only when the provider exists and returns true. The row is rebuilt only if
            // items, package items, status or any detail's approve status changed, and its stored
            // value is passed as the previous state.
            if (isHostProvider?.invoke() == true) {
                val unchanged = next.items == before.items &&
                    next.packageItems == before.packageItems &&
                    next.order.orderStatus == before.order.orderStatus &&
                    next.details.map { it.id to it.approveStatus } == before.details.map { it.id to it.approveStatus }
                if (!unchanged) {
                    val shopId = token.shopId
                    val orderId = requireNotNull(next.order.id)
                    val approveStatuses = next.details.associate { requireNotNull(it.id) to it.approveStatus }
                    val entity = WindowCompat.row(
                        shopId,
                        orderId,
                        DpKt.calculate(db, next.order, approveStatuses, next.items, next.packageItems, token)
                    )
                    put(rows, entity, db.coreKeyValueDao().getByKey(entity.key))
                }
            }
            val deskRecord = next.deskRecord
            if (deskRecord != null) {
                require(deskRecord.deptId == token.shopId)
                val recordId = requireNotNull(deskRecord.id)
                // The old desk record counts as the previous state only when it has the same id.
                // Otherwise the pair is treated as new.
                val previous = before.deskRecord?.takeIf { it.id == recordId }
                val pair = Pair(previous, deskRecord)
                // Orders sharing one desk record must carry an identical before/after pair.
                check(records[recordId] == null || records[recordId] == pair) { "PREPARED_SHARED_RECORD_CONFLICT" }
                records[recordId] = pair
            }
            `prepare$lambda$1$replace`(rows, "order_info_detail", before.details, next.details,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_goods_item", before.items, next.items,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_package_item", before.packageItems, next.packageItems,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_tax_record", before.taxRecords, next.taxRecords,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_additional_record", before.additionalRecords, next.additionalRecords,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_payment", before.payments, next.payments,
                { it.id }, { row, previous -> put(rows, row, previous) })
            // Process history is append-only. Only processes absent from the old list are added,
            // and the same id arriving from two orders must be equal.
            require(next.processes.containsAll(before.processes)) { "流程历史不能随订单更新被重写或删除" }
            for (process in next.processes.filter { it !in before.processes }) {
                require(process.deptId == token.shopId)
                check(addedProcesses[process.id] == null || addedProcesses[process.id] == process)
                addedProcesses[process.id] = process
            }
        }
        // Desk records are written once per id, after all orders, in first-seen order.
        for ((previous, record) in records.values) {
            put(rows, record, previous)
        }
        for ((previous, desk) in desks) {
            require(previous.id == desk.id && desk.deptId == token.shopId)
            put(rows, desk, previous)
        }
        // ownerSn is required only when processes were added. Each one writes the process, then
        // its links, then its task.
        val newTasks = addedProcesses.values.map { process ->
            require(!ownerSn.isBlank()) { "新增流程必须保留真实发送责任设备" }
            put(rows, process)
            val persistence = CursorUtil.prepareLocal(process, ownerSn, emptyList())
            for (link in persistence.links) {
                put(rows, link, null)
            }
            put(rows, persistence.task, null)
            persistence.task
        }
        if (processBoundary != null) {
            val shopId = token.shopId
            val boundaryOrders = orders.map { it.next.order }
            val triggerProcessId = processBoundary.triggerProcessId
            val type = processBoundary.type
            ShopDataScope.requireUnchanged(shopId)
            val dao = db.orderProcessPersistenceDao()
            // Ids are deduplicated and sorted, and an empty or non-positive list is rejected.
            // Lookups go in chunks of 300 ids, so 650 ids make three queries (300, 300, 50).
            val boundaryOrderIds = processBoundary.orderIds.distinct().sorted()
            require(boundaryOrderIds.isNotEmpty() && boundaryOrderIds.all { it > 0L })
            val processes = boundaryOrderIds.chunked(300).flatMap { db.orderProcessDao().getByOrderIds(shopId, it) }
            val storedTasks = processes.map { it.id }.chunked(300).flatMap { dao.getTasksForProcesses(shopId, it) }
            // Stored tasks come first, so distinctBy keeps a stored task over a new one with the
            // same processId.
            val pendingTasks = (storedTasks + newTasks)
                .distinctBy { it.processId }
                .filter { it.state == "LOCAL" && it.boundaryId == null }
            val requiredOrderIds = (boundaryOrderIds + pendingTasks.mapNotNull { it.orderId }).distinct().sorted()
            val storedOrders = requiredOrderIds.chunked(300)
                .flatMap { db.orderInfoDao().getByIdsForShop(shopId, it) }
                .associateBy { it.id }
            // On a map plus, the right side wins, so the in-memory next orders replace stored
            // rows. Ids still unknown go to loadMissingVoidOrders.
            val knownOrders = storedOrders + boundaryOrders.associateBy { it.id }
            val allOrders = knownOrders +
                CursorUtil.loadMissingVoidOrders(shopId, db, requiredOrderIds.filter { it !in knownOrders })
            val revisions = requiredOrderIds.associate { orderId ->
                val order = requireNotNull(allOrders[orderId]) { "流程边界缺少同店订单" }
                require(order.deptId == shopId)
                // A null revision is recorded as 0. For example, order 12 at revision 3 becomes
                // "12": 3.
                orderId.toString() to (order.revision ?: 0)
            }
            // There is one boundary per owner. Type name X, trigger 77 and owner A give "X:77:A".
            // An existing boundary with that id is left alone, and so are its tasks.
            for ((owner, ownerTasks) in pendingTasks.groupBy { requireNotNull(it.ownerSn) }) {
                val boundaryId = "${type.name}:$triggerProcessId:$owner"
                if (dao.getBoundary(shopId, boundaryId) == null) {
                    // One timestamp is shared by the boundary row and all of its tasks.
                    val createdAt = System.currentTimeMillis()
                    rows.put(
                        "order_process_upload_boundary",
                        linkedMapOf(
                            "dept_id" to shopId,
                            "boundary_id" to boundaryId,
                            "boundary_type" to type.name,
                            "required_order_revisions_json" to JSON.toJSONString(revisions),
                            "process_ids_json" to JSON.toJSONString(ownerTasks.map { it.processId }.sorted()),
                            "business_receipt" to "${type.name}:$triggerProcessId",
                            "owner_sn" to owner,
                            "created_at_millis" to createdAt,
                            "dependencies_confirmed" to false
                        ),
                        null
                    )
                    for (task in ownerTasks) {
                        require(
                            task.deptId == shopId &&
                                !task.requestPayload.isNullOrBlank() &&
                                !task.requestDigest.isNullOrBlank()
                        )
                        // Each task moves to WAITING_DEPENDENCY with attempts, error and
                        // next-attempt time reset.
                        put(
                            rows,
                            task.copy(
                                state = "WAITING_DEPENDENCY",
                                boundaryId = boundaryId,
                                boundaryType = type.name,
                                attemptCount = 0,
                                lastError = null,
                                nextAttemptAt = 0L,
                                updatedAt = createdAt
                            ),
                            task
                        )
                    }
                }
            }
        }
        // Inventory rows are queued before rows.build(), so they are part of the built set used
        // for patches.
        val inventoryArray = EdgeToEdgeBase.prepare(db, rows, token, inventoryDeltas.map { Pair(it.before, it.after) })
        val orderIds = orders.map { requireNotNull(it.next.order.id) }
        // Without a close request the confirmed local patches take the place of the upload payloads.
        val patches = if (closeRequest == null) {
            ConfirmedLocalMutation.preparePatches(db, rows.build(), token, orderIds, manualAdditionalFeeIds)
        } else {
            null
        }
        // When patches exist, only they are returned. Order, close, desk and inventory entries are
        // not added.
        if (patches != null) {
            return JSONArray().apply { addAll(patches) }
        }
        val result = JSONArray()
        if (closeRequest != null) {
            require(closeRequest.shopId == token.shopId && closeRequest.orderId in orderIds)
            // single throws unless exactly one update has the close order id.
            val update = orders.single { it.next.order.id == closeRequest.orderId }
            require(update.next.order.orderStatus == closeRequest.orderStatus)
            val before = update.before
            // For an unreported order, an ORDER entry built from the pre-change state goes ahead
            // of CLOSE_ORDER.
            if (!before.order.reported) {
                val report = OrderReportRemoteRepository.prepareSubmission(db, before, token)
                result.add(JSONObject().apply {
                    put("kind", "ORDER")
                    put("orderId", closeRequest.orderId)
                    put("body", report.body)
                })
            }
            val orderId = closeRequest.orderId
            result.add(JSONObject().apply {
                put("kind", "CLOSE_ORDER")
                put("orderId", orderId)
                put("shopId", closeRequest.shopId)
                put("body", JSONObject().apply {
                    put("id", orderId)
                    put("orderStatus", closeRequest.orderStatus)
                    put("remark", closeRequest.remark)
                    put("scrap", closeRequest.scrap)
                }.toJSONString())
            })
        }
        // Every order then gets an ORDER entry for its next state. A returned flow config is
        // queued with the stored config as its previous value.
        for (update in orders) {
            val orderId = requireNotNull(update.next.order.id)
            val previousFlowConfig = db.orderFlowConfigDao().getById(orderId)
            val report = OrderReportRemoteRepository.prepareSubmission(db, update.next, token)
            report.flowConfig?.let { put(rows, it, previousFlowConfig) }
            result.add(JSONObject().apply {
                put("kind", "ORDER")
                put("orderId", orderId)
                put("body", report.body)
            })
        }
        // Settled orders are derived from the entries added so far. They are used below to drop
        // desk requests.
        val settledOrders = ClosedDoubleRange.settledOrders(token.shopId, result.filterIsInstance<JSONObject>())
        // A desk is affected when its record changed and Trace.currentDesk is non-null, or when it
        // was passed explicitly.
        val changedDeskIds = records.values
            .filter { (previous, record) -> previous != record && Trace.currentDesk(db, record, token.shopId) != null }
            .mapNotNull { it.second.deskId }
        val deskIds = desks.map { it.second.id }
        for (deskId in (changedDeskIds + deskIds).distinct().sorted()) {
            // A desk passed in wins over the stored row, and a stored row must exist.
            val desk = desks.firstOrNull { it.second.id == deskId }?.second
                ?: requireNotNull(db.deskInfoDao().getById(deskId, token.shopId))
            // A record that moved away from this desk, if any.
            val movedAway = records.values
                .firstOrNull { (previous, record) -> previous?.deskId == deskId && record.deskId != deskId }
                ?.second
            // The highest-id record in this batch is used first. Otherwise, if a record moved
            // away, the latest one excluding it is loaded.
            var record = records.values.map { it.second }.filter { it.deskId == deskId }.maxByOrNull { it.id ?: 0L }
            if (record == null) {
                record = if (movedAway == null) {
                    db.deskRecordDao().getLatestPerDesk(token.shopId).firstOrNull { it.deskId == deskId }
                } else {
                    db.deskRecordDao().getLatestByDeskExcluding(deskId, requireNotNull(movedAway.id), token.shopId)
                }
            }
            val deskRequest = request(desk, record, token, false)
            if (!ClosedDoubleRange.isDerivedDeskRequest(deskRequest, settledOrders, token.shopId)) {
                result.add(deskRequest)
            }
        }
        // Inventory entries always come last.
        result.addAll(inventoryArray)
        return result
    }
}
