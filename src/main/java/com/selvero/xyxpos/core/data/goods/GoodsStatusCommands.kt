/*
 * Reads the current on/off status of goods targets for one shop and builds a sync payload carrying
 * a snapshot version. captureCurrent checks the shop scope and that this device holds local
 * order-mutation authority before, during and after a single database transaction, so the statuses
 * and the version come from one view. A target that cannot be read is logged, its stack trace is
 * appended to the caller's list, and it is left out. requireMaster is the shared authority check,
 * also used by the publication replay. submit and publicationRecovery are shared singletons held
 * here for callers.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

object GoodsStatusCommands {
    /**
     * The goods-status command channel to the master (the sync service wires it at start, as it
     * wires MemberBusinessCommands.submit); while it is null nothing can be forwarded.
     */
    @Volatile
    var submit: (suspend (org.json.JSONObject, ShopDataScopeToken) -> org.json.JSONObject)? = null

    /**
     * 在事务内逐项读取目标的当前上下架状态，生成带快照版本的同步载荷；
     * 读取失败的目标记录堆栈后跳过。
     */
    fun captureCurrent(
        items: List<GoodsStatusChangedItem>,
        token: ShopDataScopeToken,
        triggerId: String,
        queryIndeterminate: ArrayList<String>
    ): GoodsStatusChangedSyncPayload {
        val database = CoreDatabaseManager.getDatabase()
        ShopDataScope.requireUnchanged(token)
        // Toaster.currentTerm must be set and return a non-blank value for this token, otherwise
        // the call fails before any transaction opens; the value is later handed to Toaster.next.
        val masterId = Toaster.currentTerm?.invoke(token)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")

        return database.runInTransaction(Callable {
            // Authority is checked again inside the transaction because it can change between the
            // scope check above and the transaction start.
            requireMaster(token)

            // 同一目标只读取一次
            val changedList = items.distinctBy { it.targetType to it.targetId }.mapNotNull { item ->
                try {
                    // The row is matched by id and by the token's shopId as dept_id, so a target
                    // belonging to another shop reads as missing.
                    database.openHelper.readableDatabase.query(
                        "SELECT status FROM `${item.targetType.tableName}` WHERE id=? AND dept_id=?",
                        arrayOf(item.targetId, token.shopId)
                    ).use { cursor ->
                        if (!cursor.moveToFirst()) {
                            // A missing row is thrown on purpose so it takes the same path as a
                            // query error: logged, recorded, dropped.
                            throw IllegalArgumentException("GOODS_STATUS_TARGET_MISSING")
                        }
                        // The result carries the stored state, not the requested one: a status of
                        // 1 gives true and 0 gives false.
                        GoodsStatusChangedItem(item.targetType, item.targetId, cursor.getInt(0) != 0)
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it ends the whole capture instead of being
                    // recorded as one failed item.
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        "GoodsStatus",
                        "商品当前状态读取失败 shopId=${token.shopId} trigger=$triggerId item=$item",
                        error
                    )
                    // If authority was lost, this throws out of the transaction and aborts the
                    // capture instead of recording the item.
                    requireMaster(token)
                    val writer = StringWriter()
                    error.printStackTrace(PrintWriter(writer))
                    // The caller's list is filled in place, one full stack trace per failed
                    // target.
                    queryIndeterminate.add(writer.toString())
                    null
                }
            }
            // The version is taken even when every target failed and changedList is empty.
            val snapshotVersion = Toaster.next(changedList, token, masterId)
            // A last check after the version is taken; throwing here rolls the transaction back
            // and no payload is returned.
            requireMaster(token)
            GoodsStatusChangedSyncPayload(
                token.shopId,
                triggerId,
                System.currentTimeMillis(),
                changedList,
                snapshotVersion
            )
        })
    }
    fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        // Any mode other than LOCAL_AUTHORITY fails with MASTER_CHANGED, while a changed scope
        // fails inside requireUnchanged.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            throw IllegalStateException("MASTER_CHANGED")
        }
    }

    /**
     * Runs on its own IO scope with a SupervisorJob, so one failed child does not cancel the
     * others; each token is mapped to its shopId and the error handler ignores what it receives.
     */
    val publicationRecovery = CoalescingRecoveryTask(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("GoodsStatusCommands")),
        { token: ShopDataScopeToken -> token.shopId },
        { _: Throwable -> }
    )

}
