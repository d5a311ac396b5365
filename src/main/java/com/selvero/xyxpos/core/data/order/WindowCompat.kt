package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

/**
 * The confirmed-void order record in core_key_value (key "order_void_confirmed:<deptId>:<orderId>"):
 * the voided order's sync bundle as JSON, its "order" object carrying the order header. Project code
 * the shrinker had merged into androidx.core.view.WindowCompat.
 */
internal object WindowCompat {
    fun `key$1`(deptId: Long, orderId: Long): String = "order_void_confirmed:$deptId:$orderId"

    /** The record's order header; it must belong to [deptId] and match the order id in the key. */
    fun order(deptId: Long, row: CoreKeyValueEntity, json: JSONObject): OrderInfoEntity {
        val order = requireNotNull(json.getObject("order", OrderInfoEntity::class.java)) {
            "作废订单记录缺少订单 key=${row.key}"
        }
        val orderId = requireNotNull(order.id) { "作废订单记录缺少订单编号 key=${row.key}" }
        require(order.deptId == deptId && row.key == `key$1`(deptId, orderId)) {
            "作废订单记录店铺或订单不匹配 key=${row.key}"
        }
        return order
    }

    /** Reads the record back into a bundle: the order header, its items and its process persistence. */
    fun decode(deptId: Long, row: CoreKeyValueEntity): OrderSyncBundle {
        val json = requireNotNull(JSON.parseObject(row.value)) { "作废订单记录为空 key=${row.key}" }
        return OrderSyncBundle(
            order = order(deptId, row, json),
            items = json.getJSONArray("items")?.toJavaList(OrderGoodsItemEntity::class.java).orEmpty(),
            processPersistence = json.getObject("processPersistence", OrderProcessPersistenceSnapshot::class.java)
                ?: OrderProcessPersistenceSnapshot(),
            retainedVoid = json.getBooleanValue("retainedVoid"),
        )
    }
}
