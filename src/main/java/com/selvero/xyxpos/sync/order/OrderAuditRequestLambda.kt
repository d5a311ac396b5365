package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.sync.message.BusinessMessage

import kotlin.jvm.internal.Ref

/**
 * Reports its outcome through the two flags: suppressed for an already-handled duplicate, written
 * once detail and snapshot are stored. When the stored detail is newer, neither flag is set.
 */
internal class OrderAuditRequestLambda(
    private val orderInfoDao: OrderInfoDetailDao,
    private val detailId: Long,
    private val shopToken: ShopDataScopeToken,
    private val message: BusinessMessage,
    private val suppressed: Ref.BooleanRef,
    private val detailEntity: OrderInfoDetailEntity,
    private val database: CoreRoomDatabase,
    private val requestText: String?,
    private val payload: JSONObject,
    private val presentation: OrderAuditPresentationSnapshot,
    private val written: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        val existing = orderInfoDao.getById(detailId, shopToken.shopId)
        val nowMillis = CoreTimeManager.parseStorageDateTimeMillis(null)
        val updateMillis = CoreTimeManager.parseStorageDateTimeMillis(existing?.updateTime)
        // If either time is null, the newer-than check is skipped and processing falls through to
        // the status check.
        if (nowMillis != null && updateMillis != null && updateMillis > nowMillis) {
            // The stored detail was updated later than the reference time; leave it unchanged.
        } else if (existing?.approveStatus?.trim()?.takeIf { it.isNotEmpty() }?.equals("INIT", ignoreCase = true) == false) {
            // Also stops this message from being relayed further.
            message.suppressRelayAfterLocalHandling = true
            suppressed.element = true
            CoreLogger.i(
                "OrderSyncTaskService",
                "\u5ffd\u7565\u5df2\u5904\u7406\u5ba1\u6838\u7684\u91cd\u590d\u8bf7\u6c42 detailId=" + detailId + " status=" + existing?.approveStatus
            )
            return
        } else {
            orderInfoDao.insert(detailEntity)
            database.orderAuditRequestSnapshotDao().upsert(
                OrderAuditRequestSnapshotEntity(
                    detailId,
                    shopToken.shopId,
                    detailEntity.orderId,
                    requestText,
                    payload.getJSONArray("orderGoodsItems")?.toJSONString() ?: "[]",
                    payload.getJSONArray("orderPackageItems")?.toJSONString() ?: "[]",
                    presentation.orderType,
                    presentation.tableName,
                    presentation.takeNo,
                    System.currentTimeMillis()
                )
            )
            written.element = true
        }
    }
}
