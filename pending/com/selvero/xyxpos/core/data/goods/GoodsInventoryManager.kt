package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.MasterMemberRechargeStore
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * 商品与库存业务管理器。
 */
object GoodsInventoryManager {

    data class GoodsInventoryCacheState(
        val shopId: Long? = null,
        val revision: Long = 0L,
        val snapshots: Map<String, Any> = emptyMap(),
        val entitiesByKey: Map<String, Any> = emptyMap(),
        val targetEntitiesByKey: Map<String, Any> = emptyMap(),
        val sourceToken: ShopDataScopeToken? = null,
        val sourceDatabase: CoreRoomDatabase? = null,
        val request: Long = 0L,
    )

    data class LockCapResult(
        val request: GoodsInventoryLockRequest,
        val lockConflict: GoodsInventoryLockConflict?,
    )

    /** 过期库存锁清理任务的执行体：在跟踪的店铺事务中释放过期锁。 */
    private fun cleanupExpiredLocks(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        trackShopTransaction(
            database,
            token,
            onCommitted = {},
            block = { releaseExpiredLocks(database, token) },
        )
    }

    /** 以 "shop-transaction" 跟踪标签在 [database] 的事务中执行 [block]，提交后调用 [onCommitted]。 */
    private fun trackShopTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        onCommitted: () -> Unit,
        block: () -> Unit,
    ) {
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            // A changed shop scope throws before the transaction opens.
            ShopDataScope.requireUnchanged(token)
            database.runInTransaction(Runnable { block() })
            // Runs only when the transaction returned without throwing.
            onCommitted()
        }
    }

    /** 主机本地授权时，逐页重放已保存的会员充值支付记录，并提交已支付的记录。 */
    private suspend fun cleanupPaidRecharges(
        database: CoreRoomDatabase?,
        shopToken: ShopDataScopeToken?,
    ) {
        if (shopToken == null) return
        ShopDataScope.requireUnchanged(shopToken)
        if (
            OrderSyncBridge.resolveOrderMutationAuthority(shopToken) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) return
        // The database is required only once local authority is confirmed; a null here throws.
        val targetDatabase = checkNotNull(database)
        MasterMemberRechargeStore.requireMaster(shopToken)
        val dao = targetDatabase.coreKeyValueDao()
        // The trailing colon keeps shop 1 from matching keys of shop 12.
        val prefix = "master_recharge_payment:v1:${shopToken.shopId}:"
        var after = ""
        while (true) {
            // Master role is checked before and after every page read, so a role change stops the
            // replay between pages.
            MasterMemberRechargeStore.requireMaster(shopToken)
            val rows = dao.getByKeyPrefixPage(128, prefix, after)
            MasterMemberRechargeStore.requireMaster(shopToken)
            if (rows.isEmpty()) break
            rows.forEach { row ->
                try {
                    val payment = JSONObject(row.value)
                        .getJSONObject("payment")
                    val result = PayStatus.decodeResult(payment)
                    val receiptId = requireNotNull(result.id)
                    val receipt = requireReceipt(receiptId.toLong(), targetDatabase, shopToken)
                    // Only a receipt whose verifiedStatus is "PAID" is committed; other statuses
                    // leave the row as it is.
                    if (receipt.optString("verifiedStatus") == "PAID") {
                        MasterMemberRechargeStore.commitPaid(
                            requireNotNull(result.id).toLong(),
                            targetDatabase,
                            shopToken,
                        )
                    }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops; any other failure is
                    // only logged, so one bad row does not block the rest of the page.
                    throw exception
                } catch (error: Throwable) {
                    CoreLogger.e("mMember", "恢复充值失败 key=${row.key} body=${row.value}", error)
                }
            }
            // The next page starts after the last key read, so each row is visited once and the
            // loop ends on the first empty page.
            after = rows.last().key
        }
    }

    private fun loadRecoveryValues(
        database: CoreRoomDatabase,
        scope: ShopDataScopeToken,
    ): List<String> {
        ShopDataScope.requireUnchanged(scope)
        return database.coreKeyValueDao()
            .getByKeyPrefix(MasterBusinessHandoff.recoveryPrefix(scope.shopId))
            .map { it.value }
    }

    /**
     * True when either offline requests or dirty inventory keys exist for this shop.
     */
    private fun hasPendingOfflineWork(
        database: CoreRoomDatabase,
        scope: ShopDataScopeToken,
    ): Boolean = database.coreKeyValueDao()
        .getByKeyPrefix("offline_business_request:${scope.shopId}:")
        .isNotEmpty() || database.coreKeyValueDao()
        .getByKeyPrefix("goods.inventory.dirty.v1:${scope.shopId}:")
        .isNotEmpty()

    /**
     * Null when no export row is stored for the shop.
     */
    private fun loadMasterHandoffExport(
        database: CoreRoomDatabase,
        scope: ShopDataScopeToken,
    ): com.alibaba.fastjson.JSONObject? = database.coreKeyValueDao()
        .getByKey("master_handoff_export:${scope.shopId}")
        ?.value
        ?.let(JSON::parseObject)

}
