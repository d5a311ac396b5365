/*
 * Holds every argument for one later call to
 * OrderApproveQueueManager.fetchAndSaveOrderDetailLocked and makes that call when run, so the work
 * can be handed to anything that accepts a Runnable. The constructor only stores values, and
 * nothing is read or checked until run. Fields are passed on in the order they are declared, so
 * the constructor parameter order must match the called method's parameter list.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.media.CoreAdHttpDataSource
import kotlin.jvm.internal.Ref

/**
 * Six parameters are Ref cells: three BooleanRef and three ObjectRef. The called method gets the
 * same cell objects, so whatever it writes into them is visible afterwards to the code that
 * created them. Because run returns nothing, those cells and the called method's own side effects
 * are the only way results come back.
 */
class OrderApproveQueueManagerLambda11 constructor(
    private val settleLines: Int,
    private val orderId: Long,
    private val revisionId: Long,
    private val sellGoods: JSONArray,
    private val refundGoods: JSONArray,
    private val item: JSONObject,
    private val database: CoreRoomDatabase,
    private val desks: DeskRecordEntity?,
    private val authority: GoodsInventoryWriteAuthority,
    private val source: BackendOrderRecoverySource,
    private val manager: OrderApproveQueueManager,
    private val obj: OrderFlowConfigEntity?,
    private val myGoodsNeedKdsNotify: OrderGoodsKdsProcess,
    private val order: OrderInfoEntity,
    private val refundBusinessStatus: OrderLifecycleStatus,
    private val type: OrderType,
    private val token: ShopDataScopeToken,
    private val adDataSource: CoreAdHttpDataSource,
    private val acceptDueTime: Long?,
    private val mergedOrderNoMode: String,
    private val endTime: ArrayList<OrderInfoDetailEntity>,
    private val trustedCurrentTimestamp: List<*>,
    private val merge: Set<Long>,
    private val currentAutoOpenEnabled: Ref.BooleanRef,
    private val strongAutoOpenBound: Ref.BooleanRef,
    private val newDetail: Ref.BooleanRef,
    private val shop: Ref.ObjectRef<ShopInfoEntity?>,
    private val customer: Ref.ObjectRef<MemberEntity?>,
    private val set: Ref.ObjectRef<Set<Long>>,
    private val hasRefundOrderGoods: Boolean,
    private val hasReturnGoods: Boolean,
    private val hasRefundGoods: Boolean,
    private val trustedKdsStream: Boolean,
    private val acceptFetchedOrder: Boolean,
    private val acceptScheduledOrder: Boolean,
    private val acceptDelayedOrder: Boolean,
    private val fetchOrderDetail: Boolean,
) : Runnable {
    override fun run() {
            // Each run repeats the whole call with the same captured values. Running one instance
            // twice does the work twice and reuses the same JSON objects, lists, sets and Ref
            // cells.
            OrderApproveQueueManager.fetchAndSaveOrderDetailLocked(
                settleLines,
                orderId,
                revisionId,
                sellGoods,
                refundGoods,
                item,
                database,
                desks,
                authority,
                source,
                manager,
                obj,
                myGoodsNeedKdsNotify,
                order,
                refundBusinessStatus,
                type,
                token,
                adDataSource,
                acceptDueTime,
                mergedOrderNoMode,
                endTime,
                trustedCurrentTimestamp,
                merge,
                currentAutoOpenEnabled,
                strongAutoOpenBound,
                newDetail,
                shop,
                customer,
                set,
                hasRefundOrderGoods,
                hasReturnGoods,
                hasRefundGoods,
                trustedKdsStream,
                acceptFetchedOrder,
                acceptScheduledOrder,
                acceptDelayedOrder,
                fetchOrderDetail,
            )
    }
}
