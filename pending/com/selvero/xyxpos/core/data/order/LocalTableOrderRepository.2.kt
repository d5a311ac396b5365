package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import org.json.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.util.LinkedHashMap

internal class LocalTableOrderRepository(
    private val validateExecution: () -> Unit,
    databaseSource: () -> CoreRoomDatabase,
) {
    /**
     * The database is opened on first use, not when the repository is built.
     */
    internal val database: CoreRoomDatabase by lazy { databaseSource() }
    private val deskAreaDao by lazy { database.deskAreaDao() }
    private val deskInfoDao by lazy { database.deskInfoDao() }
    private val deskRecordDao by lazy { database.deskRecordDao() }
    private val deskDao by lazy { database.deskDao() }
    val orderInfoDao: OrderInfoDao by lazy { database.orderInfoDao() }
    private val orderInfoDetailDao by lazy { database.orderInfoDetailDao() }
    private val orderApprovalContinuationDao by lazy { database.orderApprovalContinuationDao() }
    private val orderGoodsItemDao by lazy { database.orderGoodsItemDao() }
    private val orderPackageItemDao by lazy { database.orderPackageItemDao() }
    private val orderPaymentDao by lazy { database.orderPaymentDao() }
    private val orderPaymentTransactionDao by lazy { database.orderPaymentTransactionDao() }
    private val orderProcessDao by lazy { database.orderProcessDao() }
    private val goodsInventoryDao by lazy { database.goodsInventoryDao() }
    private val holdOrderDao by lazy { database.holdOrderDao() }
    private val deviceSn by lazy(LazyThreadSafetyMode.NONE) { localSn() }

    private fun buildOrderProcess(
        expectedShopToken: ShopDataScopeToken,
        orderId: Long?,
        processType: OrderProcessType,
        orderSource: String?,
        description: String?,
        operationTimeDisplay: String?,
        processOrderId: Long? = null,
        operatorId: Long? = null,
        operatorName: String? = null,
        processStatus: Long? = null,
        needApprove: Long? = null,
        payMoney: BigDecimal? = null,
        waivedAmount: BigDecimal? = null,
        minimumFee: BigDecimal? = null,
        processMoney: BigDecimal? = null,
        operationReason: String? = null,
        context: OrderMutationCommitContext? = null,
        currentOrder: OrderInfoEntity? = null,
        tableId: String? = null,
        testTableId: String? = null,
        printDataJson: String? = null,
        preparedMembership: Pair<Long?, String?>? = null,
    ): OrderProcessEntity {
        // The shop scope is checked before and after building, so a shop switch during the order
        // lookup fails instead of producing a record tagged with the old shopId.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val shopId = expectedShopToken.shopId
        // A caller-supplied currentOrder skips the lookup. The lookup is limited to the token's
        // shop, so an order from another shop gives null.
        val order = currentOrder ?: processOrderId?.let { id -> orderInfoDao.getByIdForShop(id, shopId) }
        // Operator (id, name) attached to the process record
        val operator: Pair<Long?, String?>? = if (processType == OrderProcessType.SETTLE) {
            operatorId?.let { it to operatorName }
        } else if (preparedMembership != null) {
            preparedMembership.first?.let { it to preparedMembership.second }
        } else if (context != null) {
            context.processOperatorId?.let { it to context.processOperatorName }
        } else if (printDataJson == null) {
            operatorId?.let { it to operatorName }
                ?: resolveProcessOperator(database, expectedShopToken, order?.vipMemId)
        } else {
            val json = JSONObject(printDataJson)
            // optLong yields 0 for a missing key, so only positive ids count. optString can return
            // the literal "null" for a JSON null, which is treated as no name.
            json.optLong("processOperatorId").takeIf { it > 0L }?.let { id ->
                val name = json.optString("processOperatorName")
                id to name.takeUnless { it.isBlank() || it == "null" }
            }
        }
        // With a processOrderId the source comes from the looked-up order and the orderSource
        // argument is ignored.
        val sourceValue = if (processOrderId == null) orderSource else order?.orderSource
        val entity = OrderProcessEntity(
            GenerateUtils.generateOrderProcessId(orderId),
            orderId,
            processType.remoteValue,
            ShopScanConfigSource.fromValue(sourceValue)?.name,
            operator?.second,
            operationTimeDisplay,
            description,
            shopId,
            processOrderId,
            operator?.first,
            operator?.second,
            order?.orderSn,
            processStatus,
            needApprove,
            payMoney,
            order?.payAmount,
            waivedAmount,
            minimumFee,
            processMoney,
            operationReason,
            order?.orderType,
            order?.settleTime,
            order?.billingDate,
            tableId,
            testTableId,
        )
        ShopDataScope.requireUnchanged(expectedShopToken)
        return entity
    }

    companion object {
        private val PAYMENT_AMOUNT_EPSILON = BigDecimal("0.0001")

        /**
         * Throws when no shop is bound, so no order is created or read without a shop.
         */
        private fun currentShopId(): Long {
            return ShopDataScope.currentShopIdOrNull()
                ?: error("当前门店编号为空，禁止创建或读取无门店归属的订单")
        }

        private fun buildDeskRecord(
            deskId: Long,
            tenantId: Int,
            openId: Long?,
            openOperator: String?,
            openTime: String?,
            duration: String?,
            createdAt: String?,
            updatedAt: String?,
            recordId: Long?,
            tableId: String,
        ): DeskRecordEntity {
            // A blank or whitespace-only tableId is stored as null in both table fields.
            val value = tableId.trim().takeIf { it.isNotEmpty() }
            return DeskRecordEntity(
                recordId ?: GenerateUtils.generateDeskRecordId(updatedAt),
                deskId,
                tenantId,
                0L,
                openId,
                openOperator,
                openTime,
                duration,
                null,
                true,
                currentShopId(),
                null,
                "USING",
                "DINE_IN",
                value,
                createdAt,
                value,
                createdAt,
            )
        }

        private fun buildOrderInfoDetail(
            orderId: Long,
            tenantId: Int,
            createdAt: String?,
            updatedAt: String?,
            orderSource: String?,
            status: String = "PASS",
            openId: Long,
            orderItemId: Long? = null,
            context: OrderMutationCommitContext?,
        ): OrderInfoDetailEntity {
            // With a context, its operator name is used even when null. The staff session is read
            // only without a context.
            val processOperatorName = if (context != null) {
                context.processOperatorName
            } else {
                PosStaffSession.loadCurrentStaffNameSnapshot()
            }
            val sourceSn = context?.sourceSn ?: localSn()
            return OrderInfoDetailEntity(
                orderItemId ?: GenerateUtils.generateOrderItemId(tenantId, orderId),
                orderId,
                ShopScanConfigSource.requireCanonicalValue(orderSource),
                tenantId,
                updatedAt,
                createdAt,
                null,
                status,
                "",
                null,
                openId,
                processOperatorName,
                updatedAt,
                processOperatorName,
                updatedAt,
                sourceSn.takeUnless { it.isBlank() },
            )
        }

        private fun buildReturnProcessDescription(
            orderSn: String,
            quantity: BigDecimal,
            amount: BigDecimal,
            operationReason: String?,
            productDesc: String?,
        ): String {
            val context = CoreDatabaseManager.applicationContext
                ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            // Zero prints as "0" whatever its scale. Otherwise trailing zeros are dropped, so
            // 2.500 with productDesc " 份" gives "2.5份", and toPlainString keeps 100 as "100"
            // rather than 1E+2.
            val quantityText = (if (quantity.signum() == 0) {
                BigDecimal(BigInteger.ZERO, 0)
            } else {
                quantity.stripTrailingZeros()
            }).toPlainString() + productDesc.orEmpty().trim()
            val details = listOf(
                orderSn.trim().takeUnless { it.isBlank() },
                context.getString(R.string.print_quantity_format, quantityText),
                context.getString(
                    R.string.print_amount_format,
                    CoreMoneyFormatter.format(amount),
                ),
                operationReason?.trim().takeUnless { it.isNullOrBlank() },
            )
            // A blank orderSn or reason becomes null and is dropped, so the separators never
            // surround empty parts.
            return details.filterNotNull().joinToString(" · ")
        }

        private fun validateDeskCleaning(
            repository: LocalTableOrderRepository,
            checkDeskOpening: () -> Unit,
            expectedShopToken: ShopDataScopeToken,
        ) {
            // Order matters: execution check, then the desk-opening check, then the shop binding
            // must still be published.
            repository.validateExecution()
            checkDeskOpening()
            ShopDataScope.requirePublishedBinding(expectedShopToken)
        }

        /**
         * Falls back from goodsId to id to 0. A 0 product id can therefore stand for items that
         * have neither.
         */
        private fun getProductId(item: OrderGoodsItemEntity): Long = item.goodsId ?: item.id ?: 0L

        private fun getUnitPrice(item: OrderGoodsItemEntity): BigDecimal = item.price ?: BigDecimal.ZERO

        private fun addInventoryDeduction(
            quantities: LinkedHashMap<InventoryDeductionKey, BigDecimal>,
            key: InventoryDeductionKey,
            quantity: BigDecimal,
        ) {
            // Zero or negative quantities are ignored. Repeated keys add up, so 1.5 plus 2 for one
            // key stores the normalized 3.5.
            if (!GoodsInventoryQuantity.isPositive(quantity)) return
            quantities[key] = GoodsInventoryQuantity.normalize(
                (quantities[key] ?: GoodsInventoryQuantity.ZERO).add(quantity)
            )
        }
    }
}
