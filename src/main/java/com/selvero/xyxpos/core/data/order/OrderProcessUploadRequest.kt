/*
 * Converts a stored order process record into the upload payload for one shop and rejects anything
 * the payload must not carry. While building the request it cleans display names, trims long texts
 * to fixed limits and cuts timestamps to whole seconds. It then checks ids, lengths, non-negative
 * amounts, authorizer pairing, date formats and the extra fields that sensitive process types
 * need, and throws IllegalArgumentException at the first violation. All date checks go through
 * requireProcessDate, which demands an exact length and an exact parse-and-format round trip in
 * UTC.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Locale
import java.util.TimeZone

data class OrderProcessUploadRequest(
    val id: Long,
    val orderId: Long?,
    val recordId: Long?,
    val processType: String,
    val description: String?,
    val operatorId: Long?,
    val operatorName: String?,
    val createTime: String?,
    val goodsId: Long?,
    val goodsSnapshotId: Long?,
    val operationQuantity: BigDecimal?,
    val authorizerId: Long?,
    val authorizerName: String?,
    val authorizationTime: String?,
    val orderAmount: BigDecimal?,
    val impactAmount: BigDecimal?,
    val beforeAmount: BigDecimal?,
    val afterAmount: BigDecimal?,
    val reasonId: Long?,
    val reasonType: String?,
    val reasonText: String?,
    val reasonRemark: String?,
    val settleTime: String?,
    val businessDate: String?,
    val operationSource: String?
)

/**
 * Order-level sensitive types must carry an order id and an impact amount.
 */
private val ORDER_SENSITIVE_PROCESS_TYPES = setOf(
    OrderProcessType.CANCEL_ORDER,
    OrderProcessType.REFUND,
    OrderProcessType.REOPEN_ACCOUNT,
    OrderProcessType.FREE_ORDER,
    OrderProcessType.MANUAL_DISCOUNT,
    OrderProcessType.MANUAL_REDUCTION
)

/**
 * Dish-level sensitive types carry the same requirements, plus a goods snapshot and a positive
 * quantity.
 */
private val DISH_SENSITIVE_PROCESS_TYPES = setOf(
    OrderProcessType.RETURN_FOOD,
    OrderProcessType.GIFT_FOOD,
    OrderProcessType.GOODS_MANUAL_DISCOUNT,
    OrderProcessType.GOODS_MANUAL_REDUCTION
)

/**
 * Drops control characters, trims, and returns null when nothing is left. It then caps the result
 * at 100 chars and trims the end again, because the cut can leave trailing spaces. For example, "
 * ab\t " becomes "ab".
 */
internal fun normalizeOrderProcessDisplayName(name: String?): String? {
    return name
        ?.filterNot(Char::isISOControl)
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { truncateOrderDisplayText(100, it) }
        ?.trimEnd()
}

/**
 * Accepts only the 23-char form with milliseconds or the 19-char form without them. A 23-char
 * value is validated in full, then loses its last four chars ".SSS". Any other length fails in the
 * 19-char branch.
 */
private fun processUploadDateTime(dateTime: String, fieldName: String): String {
    return if (dateTime.length == 23) {
        dateTime.requireProcessDate(
            length = 23,
            pattern = "yyyy-MM-dd HH:mm:ss.SSS",
            fieldName = fieldName
        )
        dateTime.substring(0, 19)
    } else {
        dateTime.requireProcessDate(
            length = 19,
            pattern = "yyyy-MM-dd HH:mm:ss",
            fieldName = fieldName
        )
        dateTime
    }
}

/**
 * The length check comes first, so strings with the wrong length never reach the parser.
 */
private fun String.requireProcessDate(length: Int, pattern: String, fieldName: String) {
    if (this.length != length) throw IllegalArgumentException("订单流程${fieldName}格式无效")
    // Parses in UTC with Locale.ROOT and formats back with the same pattern, so time zone and
    // locale cannot shift the text between the two steps.
    val normalized = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = this,
        patterns = listOf(pattern),
        timeZone = TimeZone.getTimeZone("UTC"),
        locale = Locale.ROOT
    )?.let { value ->
        CoreDateTimeFormatter.formatInTimeZone(
            date = value,
            pattern = pattern,
            timeZone = TimeZone.getTimeZone("UTC"),
            locale = Locale.ROOT,
            lenient = false
        )
    }
    // A null parse leaves normalized null, which never equals this, so unparseable input throws.
    // Any value whose reformatted text differs from the input also throws.
    if (normalized != this) throw IllegalArgumentException("订单流程${fieldName}格式无效")
}

/**
 * The authorizer check runs before construction. Building the request can already throw, for a
 * missing type or create time or a bad date. After that, the checks test a mix of entity fields
 * and normalized request fields.
 */
internal fun OrderProcessEntity.toOrderProcessUploadRequest(
    shopId: Long
): OrderProcessUploadRequest {
    // shopId must be positive and equal to the record's deptId. With shopId 0 the check fails even
    // when deptId is 0.
    require(shopId > 0 && deptId == shopId) {
        "订单流程不属于指定店铺"
    }
    // A non-blank authorizer name needs both an authorizer id and an authorization time.
    require(
        authorizerName.isNullOrBlank() ||
            (authorizerId != null && authorizationTime != null)
    ) {
        "订单流程授权人标识和时间必须同时提供"
    }
    val request = OrderProcessUploadRequest(
        id = id,
        orderId = orderId,
        recordId = recordId,
        processType = processType
            ?: throw IllegalArgumentException("订单流程缺少类型"),
        description = description,
        operatorId = operatorId,
        operatorName = normalizeOrderProcessDisplayName(operatorName),
        createTime = processUploadDateTime(
            createTime ?: throw IllegalArgumentException("订单流程缺少操作时间"),
            "操作时间"
        ),
        goodsId = goodsId,
        goodsSnapshotId = goodsSnapshotId,
        operationQuantity = operationQuantity,
        authorizerId = authorizerId,
        authorizerName = normalizeOrderProcessDisplayName(authorizerName),
        authorizationTime = authorizationTime?.let { processUploadDateTime(it, "授权时间") },
        orderAmount = orderAmount,
        impactAmount = impactAmount,
        beforeAmount = beforeAmount,
        afterAmount = afterAmount,
        reasonId = reasonId,
        reasonType = reasonType,
        reasonText = reasonText?.let { truncateOrderDisplayText(255, it) },
        reasonRemark = reasonRemark?.let { truncateOrderDisplayText(500, it) },
        settleTime = settleTime?.let { processUploadDateTime(it, "结算时间") },
        businessDate = businessDate,
        operationSource = operationSource
    )
    // operationSource may be null. Otherwise it must map to a ShopScanConfigSource through
    // fromValue.
    require(operationSource == null || ShopScanConfigSource.fromValue(operationSource) != null) {
        "订单流程操作来源不符合 CateringX 枚举：$operationSource"
    }
    require(id > 0) { "订单流程主键无效" }
    require(orderId == null || orderId > 0) { "订单流程关联订单主键无效" }
    require(recordId == null || recordId > 0) { "订单流程关联开桌记录主键无效" }
    // Every record must belong to an order or a table record. Having both ids is allowed.
    require(orderId != null || recordId != null) { "订单流程缺少订单或开桌记录归属" }
    // Matches on remoteValue. A type string with no matching enum entry stops the upload.
    val processType = OrderProcessType.entries.firstOrNull { type ->
        type.remoteValue == request.processType
    } ?: throw IllegalArgumentException("后台不支持订单流程类型：${request.processType}")
    require(request.operatorId == null || request.operatorId > 0) { "订单流程操作人标识无效" }
    require(request.operatorName == null || request.operatorName.length <= 100) {
        "订单流程操作人姓名快照无效"
    }
    // Rechecks the converted create time against the seconds-only format it must have after
    // processUploadDateTime.
    request.createTime.orEmpty().requireProcessDate(
        length = 19,
        pattern = "yyyy-MM-dd HH:mm:ss",
        fieldName = "操作时间"
    )
    require(request.goodsId == null || request.goodsId > 0) { "订单流程商品标识无效" }
    require(goodsSnapshotId == null || goodsSnapshotId > 0) { "订单流程商品快照标识无效" }
    require(goodsSnapshotId == null || orderId != null) {
        "订单流程关联商品快照时必须提供订单标识"
    }
    require(authorizerId == null || authorizerId > 0) { "订单流程授权人标识无效" }
    require(request.reasonId == null || request.reasonId > 0) { "订单流程原因标识无效" }
    require(request.authorizerName == null || request.authorizerName.length <= 100) {
        "订单流程授权人姓名过长"
    }
    require(request.reasonType == null || request.reasonType.length <= 64) {
        "订单流程原因类型过长"
    }
    require(request.reasonText == null || request.reasonText.length <= 255) {
        "订单流程原因内容过长"
    }
    require(request.reasonRemark == null || request.reasonRemark.length <= 500) {
        "订单流程原因说明过长"
    }
    // Zero is allowed here. Only values with signum below zero fail.
    listOf(
        request.orderAmount,
        request.impactAmount,
        request.beforeAmount,
        request.afterAmount,
        request.operationQuantity
    ).forEach { amount ->
        require(amount == null || amount.signum() >= 0) {
            "订单流程金额或操作数量不能为负数"
        }
    }
    // Either all authorizer fields are absent, or the id and time are both present. A blank name
    // is still allowed with an id and a time. A time with no id fails.
    require(
        authorizerId == null && authorizerName.isNullOrBlank() && authorizationTime == null ||
            authorizerId != null && authorizationTime != null
    ) {
        "订单流程授权人标识和时间必须同时提供"
    }
    request.authorizationTime?.requireProcessDate(
        length = 19,
        pattern = "yyyy-MM-dd HH:mm:ss",
        fieldName = "授权时间"
    )
    request.settleTime?.requireProcessDate(
        length = 19,
        pattern = "yyyy-MM-dd HH:mm:ss",
        fieldName = "结算时间"
    )
    // businessDate is not converted, so it must already be exactly yyyy-MM-dd.
    businessDate?.requireProcessDate(
        length = 10,
        pattern = "yyyy-MM-dd",
        fieldName = "营业日期"
    )
    // Both sensitive sets share these two checks. Other types skip them.
    when (processType) {
        in ORDER_SENSITIVE_PROCESS_TYPES,
        in DISH_SENSITIVE_PROCESS_TYPES -> {
            require(orderId != null) { "敏感订单流程缺少订单标识" }
            require(impactAmount != null) { "敏感订单流程缺少影响金额" }
        }
        else -> Unit
    }
    if (processType in DISH_SENSITIVE_PROCESS_TYPES) {
        require(request.goodsSnapshotId != null) { "菜品敏感流程缺少商品快照标识" }
        // A null quantity makes the chain null, which is not true, so the check fails. Zero gives
        // signum 0, which fails too.
        require(request.operationQuantity?.signum()?.let { it > 0 } == true) {
            "菜品敏感流程缺少正数操作数量"
        }
    }
    return request
}

/**
 * Returns text unchanged when it fits. Otherwise it cuts at maxLength chars, counted in UTF-16
 * units, so the result can be one unit shorter than the limit.
 */
internal fun truncateOrderDisplayText(maxLength: Int, text: String): String {
    if (text.length <= maxLength) return text
    var end = maxLength
    // Keep a surrogate pair together instead of cutting it in half.
    if (
        Character.isHighSurrogate(text[end - 1]) &&
        Character.isLowSurrogate(text[end])
    ) {
        // For example, with maxLength 100 and a surrogate pair at indexes 99 and 100, end becomes
        // 99. text[end] is always in range here because text is longer than maxLength.
        end -= 1
    }
    return text.substring(0, end)
}
