/*
 * Turns raw shop business settlement time responses into snapshot objects, rejecting any body
 * whose fields are missing, mistyped, malformed or inconsistent with the requested shop.
 * parseShopBusinessTimeResponse handles the current record with its effective details, and
 * parseShopBusinessTimeHistoryDetail handles one historical detail for a given business date. Both
 * pass the body through requireSuccess, read fields with the private JSONObject helpers, and check
 * each date or time string twice: against a regex for shape, then by parsing in UTC for a real
 * calendar value. Failures surface through require, check and error.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.network.requireSuccess
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/**
 * The regexes only check shape, so a value like "2024-02-30" still matches LOCAL_DATE_REGEX; the
 * parse step in the validators decides whether the date can exist.
 */
private val LOCAL_TIME_REGEX = Regex("(?:[01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d")
private val LOCAL_DATE_REGEX = Regex("\\d{4}-\\d{2}-\\d{2}")
private val LOCAL_DATE_TIME_REGEX =
    Regex("\\d{4}-\\d{2}-\\d{2} (?:[01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d")
/**
 * One fixed zone makes the epoch values from parseWallClockForValidation comparable with each
 * other, whatever the device's default zone is.
 */
private val VALIDATION_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")

fun parseShopBusinessTimeResponse(
    deptId: Long,
    rawBody: String
): ShopBusinessTimeRecordSnapshot {
    require(deptId > 0) { "营业结算时间请求缺少有效门店编号" }
    val body = requireSuccess(rawBody).body
    require(body.containsKey("data")) { "营业结算时间接口缺少 data 字段" }
    val data = body["data"] as? JSONObject
        ?: error("营业结算时间接口 data 不是对象")

    val responseDeptId = data.requiredLong("deptId", "营业结算时间")
    require(responseDeptId == deptId) {
        "营业结算时间响应门店不匹配：expected=$deptId, actual=$responseDeptId"
    }
    val originTime = data.requiredString("originTime", "营业结算时间")
    originTime.validatedLocalTime()

    val recordId = data.optionalLong("id")
    val newTime = data.optionalString("newTime")?.also { it.validatedLocalTime() }
    val detailArray = data["detailList"] as? JSONArray
        ?: error("营业结算时间接口 detailList 不是数组")
    // Viewing the array as List<Any?> lets each element be type-checked on its own in the mapping
    // below.
    val detailItems: List<Any?> = detailArray

    // A missing record id is accepted only as the no-record sentinel: midnight originTime, no
    // newTime and an empty detail list; any other combination is rejected.
    if (recordId == null) {
        require(
            newTime == null &&
                originTime == "00:00:00" &&
                detailItems.isEmpty()
        ) {
            "无记录营业结算时间必须返回午夜哨兵"
        }
        return ShopBusinessTimeRecordSnapshot(
            shopId = deptId,
            recordId = null,
            originTime = "00:00:00",
            newTime = null,
            details = emptyList()
        )
    }

    require(recordId > 0L) { "营业结算时间记录 ID 无效" }
    require(newTime != null) { "营业结算时间记录缺少 newTime" }
    // A real record must carry exactly three details, no more and no fewer.
    require(detailItems.size == 3) { "营业结算时间记录必须包含 3 条生效明细" }
    val details = detailItems.mapIndexed { index, value ->
        val item = value as? JSONObject
            ?: error("营业结算时间第 ${index + 1} 条明细不是对象")
        val label = "营业结算时间第 ${index + 1} 条明细"
        val id = item.requiredLong("id", label)
        val detailRecordId = item.requiredLong("recordId", label)
        val detailDeptId = item.requiredLong("deptId", label)
        require(id > 0L) { "$label ID 无效" }
        require(detailRecordId == recordId) {
            "营业结算时间明细记录 ID 不匹配：expected=$recordId, actual=$detailRecordId"
        }
        require(detailDeptId == deptId) {
            "营业结算时间明细门店不匹配：expected=$deptId, actual=$detailDeptId"
        }
        val businessDate = item.requiredString("businessDate", label)
        businessDate.validatedLocalDate()
        val startTime = item.requiredString("startTime", label)
        startTime.validatedLocalDateTime()
        val endTime = item.requiredString("endTime", label)
        endTime.validatedLocalDateTime()
        // The trailing space ties the start's date to businessDate, e.g. businessDate "2024-05-01"
        // needs a start like "2024-05-01 04:00:00"; the end may fall on a later day.
        require(startTime.startsWith("$businessDate ")) {
            "营业结算时间明细起始日期与 businessDate 不一致"
        }
        // Both strings already passed validatedLocalDateTime, so these requireNotNull calls are
        // not expected to fail; equal start and end are allowed.
        require(
            requireNotNull(startTime.parseWallClockForValidation()) <=
                requireNotNull(endTime.parseWallClockForValidation())
        ) {
            "营业结算时间明细结束时间早于开始时间"
        }
        ShopBusinessTimeDetailSnapshot(
            id = id,
            recordId = detailRecordId,
            shopId = detailDeptId,
            businessDate = businessDate,
            startTime = startTime,
            endTime = endTime
        )
    }

    // Plain string comparison is chronological here because the format is fixed-width, e.g.
    // "2024-05-01 04:00:00" < "2024-05-02 04:00:00"; equal starts fail the strict check.
    details.zipWithNext().forEach { (current, next) ->
        require(current.startTime < next.startTime) {
            "营业结算时间明细未按生效时间严格递增"
        }
    }

    return ShopBusinessTimeRecordSnapshot(
        shopId = deptId,
        recordId = recordId,
        originTime = originTime,
        newTime = newTime,
        details = details
    )
}

fun parseShopBusinessTimeHistoryDetail(
    expectedDeptId: Long,
    raw: String,
    expectedBusinessDate: String
): ShopBusinessTimeDetailSnapshot {
    require(expectedDeptId > 0L)
    // A missing or null data object ends parsing, with the requested date in the message.
    val data = requireSuccess(raw).body.getJSONObject("data")
        ?: error("营业日历史明细不存在 date=$expectedBusinessDate")
    val id = data.requiredLong("id", "营业日历史")
    val recordId = data.requiredLong("recordId", "营业日历史")
    require(id > 0L && recordId > 0L)

    val detailDeptId = data.requiredLong("deptId", "营业日历史")
    require(detailDeptId == expectedDeptId) { "营业日历史门店不匹配" }

    val businessDate = data.requiredString("businessDate", "营业日历史")
    businessDate.validatedLocalDate()
    require(businessDate == expectedBusinessDate) {
        "营业日历史日期不匹配"
    }

    val startTime = data.requiredString("startTime", "营业日历史")
    startTime.validatedLocalDateTime()
    val endTime = data.requiredString("endTime", "营业日历史")
    endTime.validatedLocalDateTime()
    // Here the end is compared as a string rather than as parsed millis, which gives the same
    // order for the validated fixed-width format.
    require(
        startTime.startsWith("$expectedBusinessDate ") &&
            endTime >= startTime
    ) {
        "营业日历史范围无效"
    }

    return ShopBusinessTimeDetailSnapshot(
        id = id,
        recordId = recordId,
        shopId = expectedDeptId,
        businessDate = businessDate,
        startTime = startTime,
        endTime = endTime
    )
}

private fun JSONObject.requiredLong(key: String, label: String): Long =
    optionalLong(key) ?: throw IllegalArgumentException("$label 缺少 $key")

private fun JSONObject.optionalLong(key: String): Long? {
    // An absent key or a JSON null gives null, so requiredLong reports it as missing; a present
    // but unparseable value throws instead.
    val value = this[key] ?: return null
    // Numbers are truncated, so 3.7 becomes 3; strings are trimmed first, so " 42 " becomes 42.
    val parsed = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }
    return checkNotNull(parsed) { "营业结算时间字段 $key 不是有效整数" }
}

private fun JSONObject.requiredString(key: String, label: String): String =
    optionalString(key) ?: throw IllegalArgumentException("$label 缺少 $key")

private fun JSONObject.optionalString(key: String): String? {
    val value = this[key] ?: return null
    require(value is String) { "营业结算时间字段 $key 不是字符串" }
    // A blank or whitespace-only string counts as absent, so requiredString reports it as missing
    // rather than as malformed.
    return value.trim().takeIf { it.isNotBlank() }
}

/**
 * Returns epoch milliseconds for the UTC reading of the string, or null when the pattern does not
 * parse.
 */
private fun String.parseWallClockForValidation(): Long? =
    CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = this,
        patterns = listOf("yyyy-MM-dd HH:mm:ss"),
        timeZone = VALIDATION_TIME_ZONE,
        locale = Locale.US
    )?.time

private fun String.validatedLocalDate() {
    require(matches(LOCAL_DATE_REGEX)) { "营业日期格式无效：$this" }
    requireNotNull(
        CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
            value = this,
            patterns = listOf("yyyy-MM-dd"),
            timeZone = VALIDATION_TIME_ZONE,
            locale = Locale.US
        )
    ) { "营业日期值无效：$this" }
}

private fun String.validatedLocalDateTime() {
    require(matches(LOCAL_DATE_TIME_REGEX)) { "营业结算日期时间格式无效：$this" }
    require(parseWallClockForValidation() != null) { "营业结算日期时间值无效：$this" }
}

private fun String.validatedLocalTime() {
    require(matches(LOCAL_TIME_REGEX)) { "营业结算时间格式无效：$this" }
    // Time-only values are checked against a fixed synthetic calendar date.
    require("2000-01-01 $this".parseWallClockForValidation() != null) {
        "营业结算时间值无效：$this"
    }
}
