package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import java.math.BigDecimal

/**
 * The confirmed-void order record in core_key_value (key "order_void_confirmed:<deptId>:<orderId>"):
 * the voided order's sync bundle as JSON, its "order" object carrying the order header; and the
 * decimal and baseline rules of prepared mutation rows. Project code the shrinker had merged into
 * androidx.core.view.WindowCompat.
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

    /**
     * The amount as a prepared row writes it: trailing zeros dropped and zero as plain 0, so 12.50
     * gives 12.5 and 0.00 gives 0. Null stays null.
     */
    @JvmStatic
    fun storedDecimal(value: BigDecimal?): BigDecimal? = value?.let {
        BigDecimal(if (it.signum() == 0) "0" else it.stripTrailingZeros().toPlainString())
    }

    /**
     * True when the stored row [existing] (read with [rowQuery]) is the row the caller based its
     * change on. Both absent matches, one absent does not; otherwise SQLite reads both field lists
     * back and they are compared one by one, numbers by value, so a stored 12.50 matches a
     * baseline of 12.5.
     */
    @JvmStatic
    fun matchesMutationRowBaseline(
        port: ConnectionPool,
        rowQuery: String,
        existing: String?,
        baseline: String?,
    ): Boolean {
        if (existing == baseline) return true
        if (existing == null || baseline == null) return false
        val stored = port.query("SELECT $existing").single()
        val expected = port.query("SELECT $baseline").single()
        if (stored.size != expected.size) {
            error("PREPARED_BASELINE_COLUMNS_MISMATCH:$rowQuery")
        }
        return stored.zip(expected).all { (current, base) ->
            current == base || run {
                val currentNumber = (current as String?)?.toBigDecimalOrNull() ?: return@run false
                val baseNumber = (base as String?)?.toBigDecimalOrNull() ?: return@run false
                currentNumber.compareTo(baseNumber) == 0
            }
        }
    }
}
