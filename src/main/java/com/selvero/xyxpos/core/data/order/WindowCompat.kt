package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PaymentAuditStaffActor
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import java.math.BigDecimal

/**
 * The confirmed-void order record in core_key_value (key "order_void_confirmed:<deptId>:<orderId>"):
 * the voided order's sync bundle as JSON, its "order" object carrying the order header; and the
 * decimal and baseline rules of prepared mutation rows; and the stock an order holds (key
 * "order_inventory_consumption_<shopId>_<orderId>", a JSON array of target type, target id and
 * count). Project code the shrinker had merged into androidx.core.view.WindowCompat.
 */
internal object WindowCompat {
    /**
     * The staff of a payment's first confirmation: its operator is stored as JSON with the staff
     * id, name and source device; an operator stored as "<source>:<device>" (no signed-in staff) or
     * a broken one gives null.
     */
    @JvmStatic
    fun parseStaffActor(actor: String?): PaymentAuditStaffActor? {
        val text = actor?.trim()?.takeIf { it.startsWith("{") } ?: return null
        return try {
            val json = org.json.JSONObject(text)
            val staffId = json.optLong("staffId", 0L)
            val sourceSn = json.optString("sourceSn", "").trim()
            if (staffId <= 0L || sourceSn.isBlank()) {
                null
            } else {
                PaymentAuditStaffActor(staffId, json.optString("staffName", "").trim(), sourceSn)
            }
        } catch (e: org.json.JSONException) {
            null
        }
    }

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

    /** The core_key_value key of the stock the order holds. */
    @JvmStatic
    fun key(shopId: Long, orderId: Long): String {
        require(shopId > 0L && orderId > 0L)
        return "order_inventory_consumption_${shopId}_$orderId"
    }

    /** The stored stock the order holds, as its JSON text, or null when none is stored. */
    @JvmStatic
    fun read(database: CoreRoomDatabase, shopId: Long, orderId: Long): String? =
        database.coreKeyValueDao().getByKey(key(shopId, orderId))?.value

    /** The row that stores [occupancies] for the order; targets are sorted so equal holdings give equal text. */
    @JvmStatic
    fun row(shopId: Long, orderId: Long, occupancies: List<GoodsInventoryDelta>): CoreKeyValueEntity {
        val array = JSONArray()
        occupancies.filter { it.count.signum() != 0 }
            .sortedWith(compareBy<GoodsInventoryDelta>({ it.targetType.value }, { it.targetId }))
            .forEach { occupancy ->
                require(occupancy.targetId > 0L) { "订单库存占用目标无效 orderId=$orderId" }
                array.add(
                    JSONObject().apply {
                        put("targetType", occupancy.targetType.value)
                        put("targetId", occupancy.targetId)
                        put("count", storedDecimal(occupancy.count)!!.toPlainString())
                    },
                )
            }
        return CoreKeyValueEntity(key(shopId, orderId), array.toJSONString())
    }

    /** Reads what [row] writes; a malformed entry throws, so nothing is taken from a broken record. */
    @JvmStatic
    fun decode(shopId: Long, orderId: Long, json: String): ArrayList<GoodsInventoryDelta> {
        require(shopId > 0L && orderId > 0L)
        val array = requireNotNull(JSON.parseArray(json)) { "订单库存占用记录为空 orderId=$orderId" }
        return array.mapTo(ArrayList()) { element ->
            val entry = element as JSONObject
            val type = entry.getString("targetType")
            GoodsInventoryDelta(
                requireNotNull(GoodsInventoryTargetType.entries.firstOrNull { it.value == type }) {
                    "订单库存占用目标类型无效 orderId=$orderId type=$type"
                },
                requireNotNull(entry.getLong("targetId")?.takeIf { it > 0L }) { "订单库存占用目标无效 orderId=$orderId" },
                BigDecimal(entry.getString("count")),
            )
        }
    }

    /** Stores the stock the order now holds, inside the caller's transaction. */
    @JvmStatic
    fun saveInTransaction(shopId: Long, orderId: Long, database: CoreRoomDatabase, occupancies: List<GoodsInventoryDelta>) {
        check(database.inTransaction())
        database.coreKeyValueDao().insertOrReplace(row(shopId, orderId, occupancies))
    }

    /**
     * The stock change from holding [before] to holding [after], per target: what is given back is
     * positive, what is taken more is negative; unchanged targets are left out.
     */
    @JvmStatic
    fun difference(before: List<GoodsInventoryDelta>, after: List<GoodsInventoryDelta>): ArrayList<GoodsInventoryDelta> {
        fun totals(list: List<GoodsInventoryDelta>) = list.groupBy { it.targetType to it.targetId }
            .mapValues { (_, entries) -> entries.fold(BigDecimal.ZERO) { sum, entry -> sum.add(entry.count) } }
        val held = totals(before)
        val next = totals(after)
        return (held.keys + next.keys).mapNotNullTo(ArrayList()) { target ->
            val change = (held[target] ?: BigDecimal.ZERO).subtract(next[target] ?: BigDecimal.ZERO)
            if (change.signum() == 0) null else GoodsInventoryDelta(target.first, target.second, change)
        }
    }
}
