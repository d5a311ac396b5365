/*
 * Builds per-order lambdas that turn backend fee JSON into stored entities and pick out matching
 * related records. The tax and additional-fee mappers fill each fastjson item into an entity and
 * take the dept and order ids from the caller, not from the item. They require a positive row id,
 * accept only a Boolean or absent status, and keep amounts in canonical decimal form. They also
 * convert the UTC createTime for storage. The two filters keep process links and acknowledgements
 * that belong to the same dept and order.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.util.CoreTimeManager

internal fun taxRecordMapper(deptId: Long, orderId: Long): (JSONObject) -> OrderTaxRecordEntity = { item ->
    val id = item.positiveId("id")
    val status = when (val raw = item["status"]) {
        null -> null
        is Boolean -> raw
        else -> throw IllegalArgumentException("\u8d39\u7528\u660e\u7ec6 status \u7c7b\u578b\u65e0\u6548")
    }
    OrderTaxRecordEntity(
        id = id,
        status = status,
        deptId = deptId,
        taxId = if (item["taxId"] == null) null else item.positiveId("taxId"),
        taxName = item.getString("taxName"),
        taxAmount = item.canonicalAmount("taxAmount"),
        orderId = orderId,
        createBy = item.getString("createBy"),
        createTime = CoreTimeManager.utcDateTimeToStorage(item.getString("createTime"))
    )
}

internal fun additionalRecordMapper(deptId: Long, orderId: Long): (JSONObject) -> OrderAdditionalRecordEntity = { item ->
    val id = item.positiveId("id")
    val status = when (val raw = item["status"]) {
        null -> null
        is Boolean -> raw
        else -> throw IllegalArgumentException("\u8d39\u7528\u660e\u7ec6 status \u7c7b\u578b\u65e0\u6548")
    }
    OrderAdditionalRecordEntity(
        id = id,
        status = status,
        deptId = deptId,
        additionalId = if (item["additionalId"] == null) null else item.positiveId("additionalId"),
        additionalName = item.getString("additionalName"),
        additionalAmount = item.canonicalAmount("additionalAmount"),
        orderId = orderId,
        createBy = item.getString("createBy"),
        createTime = CoreTimeManager.utcDateTimeToStorage(item.getString("createTime"))
    )
}

internal fun processLinkFilter(deptId: Long, orderId: Long): (OrderProcessOrderLinkEntity) -> Boolean = { link ->
    link.deptId == deptId &&
        link.orderId == orderId &&
        link.processId > 0L
}

internal fun acknowledgementFilter(deptId: Long, orderId: Long): (OrderBackendAcknowledgementEntity) -> Boolean = { acknowledgement ->
    acknowledgement.deptId == deptId &&
        acknowledgement.orderId == orderId
}

/** The value at [key] as a positive id; a missing, non-numeric or non-positive value throws. */
private fun JSONObject.positiveId(key: String): Long =
    requireNotNull(getLong(key)?.takeIf { it > 0L }) { "费用明细 $key 无效" }

/** The amount at [key] in its stored form (trailing zeros dropped); a missing amount stays null. */
private fun JSONObject.canonicalAmount(key: String) = WindowCompat.storedDecimal(getBigDecimal(key))
