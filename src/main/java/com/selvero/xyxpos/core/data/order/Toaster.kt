package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.sync.syncFailureLogParts
import com.selvero.xyxpos.core.log.CoreLogger

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    /**
     * Logs one error line per part, tagged part=0, 1, … in order.
     */
    @JvmStatic
    fun logSyncFailure(tag: String, context: String, detail: String?, failure: Exception) {
        syncFailureLogParts(detail, failure).forEachIndexed { index, part ->
            CoreLogger.e(tag, "$context part=$index $part", null)
        }
    }

    @JvmStatic
    fun parseOrderProcessBoundaryDependencies(boundaryJson: String, kind: String?): Map<Long, Long> {
        val values = requireNotNull(JSON.parseObject(boundaryJson))
        // DESK_CLOSED boundaries must be empty; every other kind needs at least one order
        // dependency.
        if (kind == "DESK_CLOSED") {
            require(values.isEmpty()) { "空桌关闭边界不能混入订单依赖" }
            return emptyMap()
        }
        require(values.isNotEmpty()) { "流程边界缺少真实订单确认依赖" }
        // Keys must parse as order ids. Revisions go through toString, so JSON numbers and
        // numeric strings both work. Distinct keys such as "1" and "01" parse to the same id;
        // associate keeps only one of them, so the size check rejects the boundary.
        return values.entries.associate { (orderId, revision) ->
            val parsedOrderId = orderId.toLong()
            val parsedRevision = revision.toString().toLong()
            require(parsedOrderId > 0L && parsedRevision >= 0L) {
                "流程边界订单或修订版本无效"
            }
            parsedOrderId to parsedRevision
        }.also { require(it.size == values.size) { "流程边界存在重复订单身份" } }
    }

    @JvmStatic
    fun decodePackageItem(json: JSONObject): OrderPackageItemEntity {
        return OrderPackageItemEntity(
            json.getLong("id"),
            json.getLong("detailId"),
            json.getLong("packageId"),
            json.getString("code"),
            json.getString("name"),
            json.getBoolean("status"),
            json.getBigDecimal("price"),
            json.getLong("categoryId"),
            json.getString("remark"),
            json.getLong("orderId"),
            json.getString("categoryName"),
            json.getBoolean("serveMeal"),
            json.getString("cover"),
            json.getString("mealEndTime"),
            json.getInteger("quantity"),
            json.getInteger("mealedCount"),
            json.getInteger("refundCount"),
            json.getLong("deptId"),
            json.getString("items"),
            json.getString("createBy"),
            json.getString("createTime"),
            json.getString("updateBy"),
            json.getString("updateTime"),
            null
        )
    }
}
