package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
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
