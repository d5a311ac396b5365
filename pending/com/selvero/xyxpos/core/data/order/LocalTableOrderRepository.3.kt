package com.selvero.xyxpos.core.data.order

import android.content.Context
import androidx.room.util.CursorUtil
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.kds.KdsNotice
import org.json.JSONObject
import java.math.BigDecimal

class LocalTableOrderRepository(
    @JvmField val validateExecution: () -> Unit
) {

    /**
     * Every mutation goes through this repository's validateExecution check.
     */
    private fun <T> runPrepared(
        database: CoreRoomDatabase,
        tx: ShopDataScopeToken,
        durablePersistence: Boolean = false,
        orderFlowChange: Boolean = false,
        goodsAdded: Boolean = false,
        block: (CoreRoomDatabase, ShopDataScopeToken) -> T
    ): T {
        return ConfirmedLocalMutation.runPrepared(
            database = database,
            shopDataScopeToken = tx,
            validateExecution = validateExecution,
            block = block,
            durablePersistence = durablePersistence,
            orderFlowChange = orderFlowChange,
            goodsAdded = goodsAdded
        )
    }

    private fun insertOrderProcess(
        tx: ShopDataScopeToken,
        orderId: Long?,
        title: String,
        fromStatus: String?,
        toStatus: String?,
        deskRecordId: Long?,
        mutationContext: OrderMutationCommitContext? = null
    ): Long {
        val process = buildOrderProcess(
            tx,
            orderId,
            OrderProcessType.SETTLE,
            title,
            fromStatus,
            toStatus,
            deskRecordId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            mutationContext
        )
        val database = database
        val localSn = localSn()
        val recordId = process.recordId
        val shopId = ShopDataScope.resolveIncomingShopId(process.deptId)
        // The process row must be written inside the transaction that holds the business change.
        if (!database.inTransaction()) {
            throw IllegalStateException("流程必须与业务事实在同一事务记录")
        }
        // A process must belong to a real order, a desk record, or both.
        if (process.orderId == null && recordId == null) {
            throw IllegalArgumentException("流程缺少真实订单或开桌归属")
        }
        // The desk record has to exist under the shop resolved from the process's deptId.
        if (recordId != null && database.deskRecordDao().getById(recordId, shopId) == null) {
            throw IllegalArgumentException("流程开桌记录不存在或不属于当前店铺")
        }
        // The process row, its links and its upload task are written together in the same
        // transaction.
        val persistence = CursorUtil.prepareLocal(process, localSn, emptyList())
        database.orderProcessDao().insertAll(listOf(process))
        val persistenceDao = database.orderProcessPersistenceDao()
        persistenceDao.insertLinks(persistence.links)
        persistenceDao.insertUploadTask(persistence.task)
        return process.id
    }

    companion object {

        private fun localSn(): String {
            // A blank bridge value falls back to the device serial stored in preferences.
            OrderSyncBridge.currentLocalSn().takeIf { it.isNotBlank() }?.let { return it }

            val appContext = CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            return appContext.getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
                .getString("sn", "")
                .orEmpty()
        }

        private fun isPaidRecord(record: OrderPaymentEntity): Boolean {
            return PayStatus.fromValue(record.payStatus) == PayStatus.PAID
        }

        private fun isClosedWithoutSettlement(order: OrderInfoEntity): Boolean {
            return OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) in setOf(
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID
            )
        }

        /**
         * The Nothing return type lets callers use this after ?: when a row is missing.
         */
        private fun orderChanged(orderId: Long, targetDeskId: Long, shopId: Long): Nothing {
            throw OrderMoveDeskFailure(
                OrderMoveDeskFailureReason.ORDER_CHANGED,
                "换桌订单或开桌记录缺失 orderId=$orderId targetDeskId=$targetDeskId shopId=$shopId"
            )
        }

        private fun requireCompleteSingleBundle(
            orderId: Long,
            result: OrderSyncBundleBatchLoadResult
        ): OrderSyncBundle? {
            // A load failure is thrown before an incomplete reason. Null means the order has
            // neither a failure nor a bundle.
            result.failuresByOrderId[orderId]?.let { throw it }
            result.incompleteReasonsByOrderId[orderId]?.let { reason ->
                throw OrderSyncSnapshotIncompleteException(reason)
            }
            return result.bundlesByOrderId[orderId]
        }

        private fun resolveInitialKdsProcess(): OrderGoodsKdsProcess {
            val appContext = CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            return OrderInitialKdsProcessPolicy.resolve(
                KdsNotice.readSummary(appContext).responsibilities
            )
        }

        private fun resolveMutationOperatorName(
            mutationContext: OrderMutationCommitContext?,
            configJson: String?
        ): String? {
            val inheritedOperatorName = when {
                mutationContext != null -> mutationContext.processOperatorName
                // A JSON null read with optString comes back as the text "null", so that text is
                // dropped. The mutation context wins over the config JSON, which wins over the
                // current staff session.
                configJson != null ->
                    JSONObject(configJson).optString("processOperatorName", "").takeIf { it != "null" }
                else -> PosStaffSession.loadCurrentStaffNameSnapshot()
            }
            // Surrounding whitespace is trimmed, and a blank name becomes null.
            return inheritedOperatorName?.trim()?.takeIf { it.isNotBlank() }
        }

        /**
         * A missing price or quantity counts as zero. For example, price 12.50 × quantity 3 =
         * 37.50.
         */
        private fun orderPackageAmount(item: OrderPackageItemEntity): BigDecimal {
            return (item.price ?: BigDecimal.ZERO)
                .multiply(BigDecimal.valueOf((item.quantity ?: 0).toLong()))
        }

        /**
         * Compares by value, so scale is ignored: 1.0 and 1.00 match. Two nulls match; a null
         * never matches a number.
         */
        private fun sameDecimalValue(left: BigDecimal?, right: BigDecimal?): Boolean {
            if (left != null && right != null) {
                return left.compareTo(right) == 0
            }
            return left == right
        }
    }
}
