package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * A backend VOID order this shop never stored (no local parent order, no goods, packages or paid
 * rows): under the projection fence it is kept as a confirmed-void record
 * (`order_void_confirmed:<shop>:<order>`, the form WindowCompat.decode reads), so later snapshots
 * of it stop before projecting, and the snapshot's digest is stored with it. [kitchenBaseline] is
 * what the caller captured for the kitchen notice; a void order that was never stored has none.
 */
class BackendVoidOrderLambda(
    private val orderId: Long,
    private val shopId: Long,
    private val completeOrderJson: JSONObject,
    private val database: CoreRoomDatabase,
    private val writeAuthority: GoodsInventoryWriteAuthority?,
    private val recoverySource: BackendOrderRecoverySource?,
    private val manager: OrderApproveQueueManager,
    private val token: ShopDataScopeToken,
    private val kitchenBaseline: Any?,
    private val deferKitchenNotifierUntilCommit: Boolean,
) : () -> Unit {
    override fun invoke() {
        require(completeOrderJson.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue)
        require(completeOrderJson.getLong("id") == orderId && completeOrderJson.getLong("deptId") == shopId) {
            "后台作废订单不属于当前订单或店铺 orderId=$orderId"
        }
        database.runInTransaction(Runnable {
            manager.requireBackendProjectionFenceInCurrentTransaction(
                requireNotNull(writeAuthority) { "后台投影缺少库存写入权限 orderId=$orderId" },
                recoverySource,
            )
            ShopDataScope.requireUnchanged(token)
            val dao = database.coreKeyValueDao()
            val key = WindowCompat.`key$1`(shopId, orderId)
            if (dao.getByKey(key) == null) {
                // The header is the backend order without its child tables.
                val order = JSONObject(LinkedHashMap(completeOrderJson)).apply {
                    remove("orderGoodsItems")
                    remove("orderPackageItems")
                    remove("orderPayments")
                    remove("payments")
                    remove("details")
                }
                val record = JSONObject().apply {
                    put("order", order)
                    put("items", JSONArray())
                    put("processPersistence", JSONObject())
                    put("retainedVoid", false)
                }
                dao.insertOrReplace(CoreKeyValueEntity(key, record.toJSONString()))
                // The record must read back as the bundle the rest of the sync expects.
                WindowCompat.decode(shopId, CoreKeyValueEntity(key, record.toJSONString()))
            }
            dao.insertOrReplace(
                CoreKeyValueEntity(
                    manager.backendSnapshotDigestKey(shopId, orderId),
                    BackendOrderProjectionPolicy.canonicalDigest(completeOrderJson),
                )
            )
        })
    }
}
