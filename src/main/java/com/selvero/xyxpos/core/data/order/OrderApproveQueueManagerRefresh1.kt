/*
 * Refreshes the approval queue in OrderApproveQueueManager along a path chosen by classId. A
 * classId of 1 only flushes pending desk status reports and checks the shop scope. Values other
 * than 0, 1 and 2 first resync shop info from that shop's queued entries, then reload from the
 * database.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OrderApproveQueueManagerRefresh1(
    private val classId: Int,
    private val database: CoreRoomDatabase,
    private val shopToken: ShopDataScopeToken,
) {
    // classId 0 and 2 only reload the queue from the database.
    suspend fun invokeSuspend() {
        if (classId != 0 && classId != 2) {
        if (classId != 1) {
            val shopId = shopToken.shopId
            val refreshShopId = shopToken.shopId
            val sources = OrderApproveQueueManager.readConfiguredReceiveSources(shopId)
            // Only cached entries whose deptId equals the token's shopId feed the resync.
            val cached = OrderApproveQueueManager.queue.values.filter { it.deptId == refreshShopId }
            val context = OrderApproveQueueManager.loadApprovalSourceContext(refreshShopId, database, cached)
            ShopDataScope.withUnchanged(shopToken) {
                refreshShopInfoAndResyncIfChanged(cached, context, sources)
            }
        } else {
            withContext(Dispatchers.IO) {
                DeskStatusReportQueue.flushPending()
            }
            // Returning here skips the database reload, so classId 1 never touches the queue.
            ShopDataScope.requireUnchanged(shopToken)
            return
        }
        }
        OrderApproveQueueManager.loadFromDatabase(database, shopToken)
    }

    /**
     * Merges the shop's cached batches again with the freshly read orders, order types and receive
     * sources; merge keeps an unchanged batch as it is and drops one that is no longer visible.
     */
    private fun refreshShopInfoAndResyncIfChanged(
        cached: List<OrderInfoDetailEntity>,
        context: ApprovalQueueSourceContext,
        sources: Set<OrderReceiveSource>,
    ) {
        cached.forEach { detail ->
            val detailId = detail.id ?: return@forEach
            OrderApproveQueueManager.merge(
                detail,
                orderType = context.orderTypeByDetailId[detailId],
                receiveSources = sources,
                orderInfoById = context.ordersById,
            )
        }
    }
}
