package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.Toaster
import com.selvero.xyxpos.core.data.payment.PaymentCreationAttemptRecord
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.Callable
import java.math.BigDecimal
import java.util.Locale

/**
 * Order helpers the shrinker had merged into `WindowInsetsControllerCompat.Impl23`: flow-config
 * normalisation, option-snapshot parsing, refund split and the audit presentation of a batch.
 */
object Impl23 {
    /** Trimmed and upper-cased with Locale.ROOT; blank or null gives null. */
    @JvmStatic
    fun normalizeFlowOrderType(orderType: String?): String? =
        orderType?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    /** Trimmed and upper-cased with Locale.ROOT; blank or null gives null. */
    @JvmStatic
    fun normalizePayModel(payModel: String?): String? =
        payModel?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    /**
     * Reads a stored option snapshot (practices, ingredients) as a list of JSON objects. A blank
     * snapshot gives null unless [required]; a snapshot that is not an array of objects throws
     * [OrderOptionReadException].
     */
    @JvmStatic
    fun parseObjectArray(raw: String?, label: String, description: String, required: Boolean): List<JSONObject>? {
        if (raw.isNullOrBlank()) {
            if (required) {
                throw OrderOptionReadException("$description 缺少${label}快照")
            }
            return null
        }
        val array = try {
            JSON.parseArray(raw)
        } catch (e: Exception) {
            throw OrderOptionReadException("$description ${label}快照无法解析 raw=$raw", e)
        } ?: throw OrderOptionReadException("$description ${label}快照无法解析 raw=$raw")
        if (required && array.isEmpty()) {
            throw OrderOptionReadException("$description 缺少${label}快照")
        }
        return array.mapIndexed { index, value ->
            value as? JSONObject
                ?: throw OrderOptionReadException("$description ${label}快照不是对象 index=$index raw=$raw")
        }
    }

    /**
     * The amount of each payment that can be refunded: the confirmed change is taken off the
     * payments in the order cash first, then by id, each giving up at most its own amount.
     */
    @JvmStatic
    fun refundableAmounts(
        payments: List<PaymentRefundAmountPolicy.PaymentSnapshot>,
        confirmedChange: BigDecimal
    ): Map<Long, BigDecimal> {
        var remainingChange = confirmedChange.max(BigDecimal.ZERO)
        val result = LinkedHashMap<Long, BigDecimal>()
        payments
            .sortedWith(OrderPaymentHistoryMapperMapComparator(12))
            .sortedWith(OrderPaymentHistoryMapperMapComparator(14))
            .forEach { payment ->
                val amount = payment.amount.max(BigDecimal.ZERO)
                val taken = remainingChange.min(amount)
                remainingChange -= taken
                result[payment.id] = amount - taken
            }
        return result
    }

    /**
     * Throws unless the detail row and the (possibly deleted) audit request belong to the same
     * detail, parent order and shop the caller names.
     */
    @JvmStatic
    fun requireOrderAuditPresentationIdentity(
        detailId: Long,
        orderId: Long?,
        shopId: Long,
        current: OrderInfoDetailEntity,
        request: OrderAuditRequestSnapshotEntity?,
    ) {
        require(current.id == detailId && current.orderId == orderId && current.deptId == shopId) {
            "审核明细身份不一致 detailId=$detailId orderId=$orderId shopId=$shopId"
        }
        require(request == null || (request.detailId == detailId && request.orderId == orderId && request.shopId == shopId)) {
            "审核请求身份不一致 detailId=$detailId orderId=$orderId shopId=$shopId"
        }
    }

    /**
     * The order type, table name and take number an audit request shows for a batch: read from
     * the order (found through [orderId] or the batch's own order) and its desk; a value the
     * database lacks comes from [fallback].
     */
    @JvmStatic
    fun resolveOrderAuditPresentation(
        database: CoreRoomDatabase,
        orderId: Long?,
        detailId: Long,
        shopId: Long,
        fallback: OrderAuditPresentationSnapshot?
    ): OrderAuditPresentationSnapshot {
        val resolvedOrderId = orderId ?: database.orderInfoDetailDao().getById(detailId, shopId)?.orderId
        val order = resolvedOrderId?.let { database.orderInfoDao().getByIdForShop(it, shopId) }
        val tableName = order?.deskId?.let { database.deskInfoDao().getById(it, shopId)?.name }
        return OrderAuditPresentationSnapshot(
            orderType = order?.orderType?.takeIf { it.isNotBlank() } ?: fallback?.orderType,
            tableName = tableName?.takeIf { it.isNotBlank() } ?: fallback?.tableName,
            takeNo = order?.takeNo?.takeIf { it.isNotBlank() } ?: fallback?.takeNo,
        )
    }
    /**
     * Reads a table-status snapshot under [authority]: [beforeStep] runs before and again inside
     * the transaction that runs [block]. An authority that is not valid for the token's shop
     * captures nothing and gives null.
     */
    @JvmStatic
    fun <T> capture(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        authority: TableStatusSnapshotAuthority,
        beforeStep: () -> Unit,
        block: () -> T
    ): T? {
        if (!authority.isValid || authority.shopId != token.shopId) {
            return null
        }
        beforeStep()
        ShopDataScope.requireUnchanged(token)
        return database.runInTransaction(Callable {
            beforeStep()
            ShopDataScope.requireUnchanged(token)
            block()
        })
    }
    /** The remote payment a persisted creation attempt was bound to; an attempt without one throws. */
    @JvmStatic
    fun requirePersistedRemotePayment(record: PaymentCreationAttemptRecord): RemotePaymentResult =
        requireNotNull(record.remotePayment) { "PAYMENT_REMOTE_RESULT_MISSING" }
    /**
     * Inside the caller's transaction: the first confirmation stored for the payment wins, so a
     * repeated commit keeps the first pay time, source and operator; without one, [confirmation]
     * is stored and returned. A stored one of another order throws.
     */
    @JvmStatic
    internal fun resolveOrCreateInCurrentTransaction(
        confirmation: CompletedPaymentLocalConfirmation,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): CompletedPaymentLocalConfirmation {
        check(database.inTransaction())
        Toaster.requireValidCompletedPaymentLocalConfirmation(confirmation)
        val existing = CompletedPaymentLocalConfirmation.load(database, confirmation.shopId, confirmation.paymentId)
        if (existing != null) {
            require(existing.orderId == confirmation.orderId) { "支付首次确认标记属于其他订单" }
            return existing
        }
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                CompletedPaymentLocalConfirmation.key(confirmation.shopId, confirmation.paymentId),
                CompletedPaymentLocalConfirmation.encode(confirmation),
            )
        )
        return confirmation
    }
}
