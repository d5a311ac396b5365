package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import java.math.BigDecimal

/**
 * Order flow rules that callers reach as `CursorUtil`.
 */
object CursorUtil {
    /**
     * A desk record enters the cleanup after settlement once every order on it is final and at
     * least one of them was settled; a record without orders does not.
     */
    @JvmStatic
    fun canEnterPostSettlementCleanup(orderStatuses: List<String?>): Boolean {
        val statuses = orderStatuses.map { OrderLifecycleStatus.fromStorageValue(it) }
        return statuses.isNotEmpty() &&
            statuses.all { it in OrderLifecycleStatus.terminalStatuses } &&
            statuses.any { it == OrderLifecycleStatus.SETTLE }
    }

    /**
     * What the lines' own discounts take off [items]: each line's original amount less its
     * discounted amount (KdsStateStore.originalLineAmount/lineAmount), summed in [money]'s places;
     * never below zero.
     */
    @JvmStatic
    fun totalDiscountAmount(money: OrderMoneyCalculationContext, items: List<OrderGoodsItemEntity>): BigDecimal =
        money.sum(
            items.map { item ->
                KdsStateStore.originalLineAmount(item, money = money)
                    .subtract(KdsStateStore.lineAmount(item, money = money))
                    .max(BigDecimal.ZERO)
            },
        )

    /** The process persistence of each order, read in batches through the persistence DAO. */
    @JvmStatic
    fun exportForOrders(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: List<Long>,
        processes: List<OrderProcessEntity>,
    ): Map<Long, OrderProcessPersistenceSnapshot> =
        database.orderProcessPersistenceDao().exportForOrders(shopId, orderIds, processes)

    /**
     * Freezes, in the caller's transaction, a SETTLE upload boundary triggered by the process
     * [triggerProcessId] over [orderIds], as KdsStateStore.prepare's process boundary does: the LOCAL
     * unbound upload tasks of those orders' processes, one boundary a task owner
     * ("SETTLE:<trigger>:<owner>"), requiring the orders' stored revisions.
     */
    @JvmStatic
    fun freezeBoundary(triggerProcessId: Long, shopId: Long, database: CoreRoomDatabase, orderIds: List<Long>) {
        check(database.inTransaction()) { "流程边界必须与业务事实在同一事务冻结" }
        ShopDataScope.requireUnchanged(shopId)
        val boundaryOrderIds = orderIds.distinct().sorted()
        require(boundaryOrderIds.isNotEmpty() && boundaryOrderIds.all { it > 0L })
        val dao = database.orderProcessPersistenceDao()
        val processes = boundaryOrderIds.chunked(300).flatMap { database.orderProcessDao().getByOrderIds(shopId, it) }
        val pendingTasks = processes.map { it.id }.chunked(300).flatMap { dao.getTasksForProcesses(shopId, it) }
            .filter { it.state == "LOCAL" && it.boundaryId == null }
        val requiredOrderIds = (boundaryOrderIds + pendingTasks.mapNotNull { it.orderId }).distinct().sorted()
        val storedOrders = requiredOrderIds.chunked(300)
            .flatMap { database.orderInfoDao().getByIdsForShop(shopId, it) }
            .associateBy { it.id }
        val revisions = LinkedHashMap<String, Int>()
        requiredOrderIds.forEach { orderId ->
            val order = requireNotNull(storedOrders[orderId]) { "流程边界缺少同店订单" }
            revisions[orderId.toString()] = order.revision ?: 0
        }
        val type = OrderProcessUploadBoundaryType.SETTLE
        val createdAt = System.currentTimeMillis()
        for ((owner, ownerTasks) in pendingTasks.groupBy { requireNotNull(it.ownerSn) }) {
            dao.freezeBoundary(
                OrderProcessUploadBoundaryEntity(
                    deptId = shopId,
                    boundaryId = "${type.name}:$triggerProcessId:$owner",
                    boundaryType = type.name,
                    requiredOrderRevisionsJson = JSON.toJSONString(revisions),
                    processIdsJson = JSON.toJSONString(ownerTasks.map { it.processId }.sorted()),
                    businessReceipt = "${type.name}:$triggerProcessId",
                    ownerSn = owner,
                    createdAtMillis = createdAt,
                    dependenciesConfirmed = false,
                ),
                ownerTasks,
            )
        }
    }

    /**
     * A self order settles by itself only when its flow config turns auto settlement on, it is not
     * paid at the reception, it is fully paid and every detail of it is approved.
     */
    @JvmStatic
    fun canAutomaticallySettle(
        autoSettle: Boolean?,
        receptionPay: Boolean?,
        fullyPaid: Boolean,
        approveStatuses: List<String?>,
    ): Boolean =
        autoSettle == true &&
            receptionPay != true &&
            fullyPaid &&
            approveStatuses.isNotEmpty() &&
            approveStatuses.all { OrderApprovalStatus.fromValue(it) == OrderApprovalStatus.PASS }

    /**
     * The rows that make a new local process sendable: the caller's [links] to further orders and
     * a LOCAL upload task owned by [ownerSn], carrying the process's upload request and its digest.
     */
    @JvmStatic
    fun prepareLocal(
        process: OrderProcessEntity,
        ownerSn: String,
        links: List<OrderProcessOrderLinkEntity>,
    ): OrderPreparedProcessPersistence {
        val shopId = requireNotNull(process.deptId)
        require(process.id > 0L && ownerSn.isNotBlank())
        links.forEach { link -> require(link.deptId == shopId && link.processId == process.id) }
        val payload = JSON.parseObject(JSON.toJSONString(process.toOrderProcessUploadRequest(shopId)))
        val now = System.currentTimeMillis()
        val task = OrderProcessUploadTaskEntity(
            deptId = shopId,
            processId = process.id,
            orderId = process.orderId,
            recordId = process.recordId,
            ownerSn = ownerSn,
            transport = "PROCESS",
            state = "LOCAL",
            boundaryId = null,
            boundaryType = null,
            requestPayload = BackendOrderProjectionPolicy.canonicalJson(payload),
            requestDigest = BackendOrderProjectionPolicy.canonicalDigest(payload),
            attemptCount = 0,
            nextAttemptAtMillis = 0L,
            leaseToken = null,
            leaseUntilMillis = 0L,
            lastError = null,
            createdAtMillis = now,
            updatedAtMillis = now,
            acknowledgedAtMillis = null,
        )
        return OrderPreparedProcessPersistence(ArrayList(links), task)
    }
}
