package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.util.XLog

internal abstract class OrderPatchPlan {
    data class Row(val table: String, val before: Map<String, String?>?, val after: Map<String, String?>?) {
        val changed: Set<String>
            get() {
                val b = before ?: emptyMap()
                val a = after ?: emptyMap()
                // A key counts as changed when its value differs between sides, including a key
                // present on only one side. A null row acts as empty, so an insert reports every
                // after key.
                return (b.keys + a.keys).filter { b[it] != a[it] }.toSet()
            }
    }

    private companion object {
        val audit = setOf("revision", "update_by", "update_time")
        val prices = setOf(
            "discount_amount", "discount_diff_amount", "pay_amount", "service_fee",
            "additional_fee", "tax_amount", "goods_income", "settle_amount", "calculate", "reception_pay",
        )
        val orderFields = linkedMapOf(
            "dining_type" to "diningType",
            "service_staff_id" to "serviceStaffId",
            "vip_mem_id" to "vipMemId",
            "discount_type" to "discountType",
            "discount_value" to "discountValue",
        )

        fun decodeCaptured(
            pool: ConnectionPool,
            columns: List<String>,
            path: String,
            saleJson: String?,
        ): Map<String, String?>? = saleJson?.let { payload ->
            val values = XLog.decode(pool, payload)
            // Values pair with columns by position, so a count mismatch would shift every field;
            // it fails instead.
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
            // Throws when the after row is missing or its id is absent or not numeric; only
            // positive ids are patched.
            val id = requireNotNull(row.after?.get("id")?.toLongOrNull())
            require(id > 0)
            values += JSONObject().apply {
                put("kind", "PATCH")
                put("path", path)
                put("targetId", id)
                // A null or non-numeric orderId is stored as null.
                put("orderId", orderId?.toLongOrNull())
                // WriteMapNullValue keeps null entries, so a field cleared to null is still sent.
                put("body", JSON.toJSONString(body, SerializerFeature.WriteMapNullValue))
            }
        }
    }
}
