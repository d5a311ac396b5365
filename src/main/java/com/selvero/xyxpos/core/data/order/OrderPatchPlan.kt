/*
 * Decides whether a mutation plan can be sent as field-level PATCH requests for orders and manual
 * additional fees, returning those requests or null so the caller uploads full payloads. For each
 * guard whose captured payloads differ, prepare reads the table name from the guard query and
 * decodes the before and after payloads into column maps. It diffs them through Row.changed, drops
 * the audit columns, and checks the table, row ownership and column whitelists. addPatch then
 * wraps the surviving changes as PATCH entries. Any insert, delete, unknown table, unmatched query
 * or out-of-scope row aborts the whole plan with null.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.XLog

internal abstract class OrderPatchPlan {
    /**
     * A null before or after map stands for a row that did not exist on that side; prepare refuses
     * both cases.
     */
    data class Row(val table: String, val before: Map<String, String?>?, val after: Map<String, String?>?) {
        val changed: Set<String>
            get() {
                val b = before ?: emptyMap()
                val a = after ?: emptyMap()
                // A key missing on one side reads as null, so before {a=1, b=2} and after {a=1,
                // b=3} give {b}.
                return (b.keys + a.keys).filter { b[it] != a[it] }.toSet()
            }
    }

    internal companion object {
        private val tableName = Regex("FROM \"((?:[^\"]|\"\")+)\" WHERE")

        /**
         * The first part is kept as is and later parts get an uppercase first letter, so
         * "service_staff_id" becomes "serviceStaffId".
         */
        fun camel(column: String): String =
            column.split('_').mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar { it.uppercaseChar() } }.joinToString("")

        /**
         * Field patches for a plan that only updates order fields of [orderIds] (and the manual
         * additional fees [manualAdditionalFeeIds]); null when the plan holds any other change, so
         * the caller uploads the full payloads instead.
         */
        fun prepare(
            db: CoreRoomDatabase,
            plan: MutationSqlPlan,
            token: ShopDataScopeToken,
            orderIds: List<Long>,
            manualAdditionalFeeIds: Set<Long>,
        ): List<JSONObject>? {
            // Runs before any row is decoded, so a failure here stops the method before any patch
            // is built.
            ShopDataScope.requireUnchanged(token)
            val pool = ConfirmedLocalMutation.sqlPort(db)
            val values = ArrayList<JSONObject>()
            for (guard in plan.guards) {
                // Guards with identical payloads are skipped without being decoded.
                if (guard.before == guard.after) continue
                val table = tableName.find(guard.query)?.groupValues?.get(1)?.replace("\"\"", "\"") ?: return null
                val columns = MutationTableInfo.columns(pool, table)
                val row = Row(table, decodeCaptured(pool, columns, table, guard.before), decodeCaptured(pool, columns, table, guard.after))
                // Inserts and deletes are never patched.
                val after = row.after ?: return null
                if (row.before == null) return null
                // With audit columns removed, a row that only bumped revision, update_by or
                // update_time adds no patch.
                val changed = row.changed - audit
                if (changed.isEmpty()) continue
                val id = after["id"]?.toLongOrNull() ?: return null
                when (table) {
                    "order_info" -> {
                        // The row must belong to one of the requested orders and to the token's
                        // shop.
                        if (id !in orderIds || after["dept_id"]?.toLongOrNull() != token.shopId) return null
                        if (!changed.all { it in orderFields || it in prices }) return null
                        // Amounts follow a field or a manual fee change; alone they are no patch.
                        if (changed.none { it in orderFields } && manualAdditionalFeeIds.isEmpty()) return null
                        val body = JSONObject().apply {
                            put("id", id)
                            // Known order fields take their mapped JSON names, and price columns
                            // go through camel.
                            changed.forEach { put(orderFields[it] ?: camel(it), after[it]) }
                        }
                        // Only the first patch per order path is kept, so a later guard on the
                        // same id adds nothing.
                        if (values.none { it.getString("path") == "/business/rest/app/order/orderInfo/$id" }) {
                            addPatch(values, "/business/rest/app/order/orderInfo/$id", row, body, id.toString())
                        }
                    }
                    "order_additional_record" -> {
                        // Only manual fees whose order_id is one of the requested orders can be
                        // patched.
                        if (id !in manualAdditionalFeeIds) return null
                        val orderId = after["order_id"]
                        if (orderId?.toLongOrNull() !in orderIds) return null
                        val body = JSONObject().apply {
                            put("id", id)
                            changed.forEach { put(camel(it), after[it]) }
                        }
                        if (values.none { it.getString("path") == "/business/rest/app/order/additionalRecord/$id" }) {
                            addPatch(values, "/business/rest/app/order/additionalRecord/$id", row, body, orderId)
                        }
                    }
                    else -> return null
                }
            }
            // If every guard was skipped, the result is null as well, so the caller falls back to
            // full upload.
            return values.ifEmpty { null }
        }

        val audit = setOf("revision", "update_by", "update_time")
        val prices = setOf(
            "discount_amount", "discount_diff_amount", "pay_amount", "service_fee",
            "additional_fee", "tax_amount", "goods_income", "settle_amount", "calculate", "reception_pay",
        )
        /**
         * Keys are snake_case column names and values are their JSON field names.
         */
        val orderFields = linkedMapOf(
            "dining_type" to "diningType",
            "service_staff_id" to "serviceStaffId",
            "vip_mem_id" to "vipMemId",
            "discount_type" to "discountType",
            "discount_value" to "discountValue",
        )

        /**
         * The path argument receives the table name. Payload values are paired with the table's
         * columns by position, and a length mismatch throws IllegalArgumentException.
         */
        fun decodeCaptured(
            pool: ConnectionPool,
            columns: List<String>,
            path: String,
            saleJson: String?,
        ): Map<String, String?>? = saleJson?.let { payload ->
            val values = XLog.decode(pool, payload)
            require(values.size == columns.size) {
                "字段更新计划与正式表结构不一致 table=$path"
            }
            columns.zip(values).toMap()
        }

        fun addPatch(
            values: ArrayList<JSONObject>,
            path: String,
            row: Row,
            body: JSONObject,
            orderId: String?,
        ) {
            val id = requireNotNull(row.after?.get("id")?.toLongOrNull())
            require(id > 0)
            values += JSONObject().apply {
                put("kind", "PATCH")
                put("path", path)
                put("targetId", id)
                put("orderId", orderId?.toLongOrNull())
                // The body is stored as a string, and WriteMapNullValue keeps columns that became
                // null instead of omitting them.
                put("body", JSON.toJSONString(body, SerializerFeature.WriteMapNullValue))
            }
        }
    }
}
