/*
 * Order-sync and desk helpers: they parse flow-boundary dependencies, package items and
 * order-report responses, derive auto-clear and mutation times, and build or check void
 * acknowledgements against a shop, order and revision. parse picks a submit result from the data's
 * result name and the response's success flag, then hands the data to toSubmitResult. Apart from
 * logging, the functions work on their arguments and the time and JSON helpers they call. The only
 * shared state is the volatile submit slot, which stays null until a caller assigns it.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderBackendAcknowledgementEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderReportSubmitResult
import com.selvero.xyxpos.core.data.order.OrderReportSyncResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.syncFailureLogParts
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    @JvmStatic
    fun logSyncFailure(tag: String, context: String, detail: String?, failure: Exception) {
        // Each part from syncFailureLogParts becomes its own error line tagged with its index, so
        // the parts can be read back in order; no throwable is passed to the logger.
        syncFailureLogParts(detail, failure).forEachIndexed { index, part ->
            CoreLogger.e(tag, "$context part=$index $part", null)
        }
    }

    @JvmStatic
    fun parseOrderProcessBoundaryDependencies(boundaryJson: String, kind: String?): Map<Long, Long> {
        // A body that parses to null fails here with IllegalArgumentException.
        val values = requireNotNull(JSON.parseObject(boundaryJson))
        // A DESK_CLOSED boundary must carry no order entries and yields an empty map; any other
        // kind, null included, needs at least one entry.
        if (kind == "DESK_CLOSED") {
            require(values.isEmpty()) { "空桌关闭边界不能混入订单依赖" }
            return emptyMap()
        }
        require(values.isNotEmpty()) { "流程边界缺少真实订单确认依赖" }
        return values.entries.associate { (orderId, revision) ->
            val parsedOrderId = orderId.toLong()
            // Going through toString lets a numeric or a string JSON value parse alike, so {"42":
            // 3} and {"42": "3"} both give 42 to 3; non-numeric text throws NumberFormatException.
            val parsedRevision = revision.toString().toLong()
            require(parsedOrderId > 0L && parsedRevision >= 0L) {
                "流程边界订单或修订版本无效"
            }
            // associate keeps only the last of equal keys, so the size check afterwards rejects
            // keys that differ as text but parse to one id, such as "7" and "07".
            parsedOrderId to parsedRevision
        }.also { require(it.size == values.size) { "流程边界存在重复订单身份" } }
    }

    @JvmStatic
    fun decodePackageItem(json: JSONObject): OrderPackageItemEntity {
        // Fields are read by key in constructor order; the last argument is always null here.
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

    /**
     * The desk-opening endpoint the sync service wires (OrderSyncTaskService.commitDeskOpening):
     * the record the master opened for the command, or null when the master refused it.
     */
    @Volatile
    @JvmField
    var submit: (suspend (CoreRoomDatabase, DeskOpeningCommand, ShopDataScopeToken) -> DeskRecordEntity?)? = null

    @JvmStatic
    fun autoTableClearExecuteAtMillis(
        autoTableClearMinutes: Int,
        createTime: String?,
        updateTime: Long
    ): Long {
        // createTime is the base when it parses, otherwise updateTime; with 15 minutes and base
        // 1_000 the result is 900_000 + 1_000 = 901_000. Negative minutes clamp to 0 and return
        // the base itself.
        val baseTime = CoreTimeManager.parseStorageDateTimeMillis(createTime) ?: updateTime
        val minutes = autoTableClearMinutes.coerceAtLeast(0)
        return minutes.toLong().times(60_000L) + baseTime
    }

    @JvmStatic
    fun confirmedVoidDeletionTime(
        deptId: Long,
        orderId: Long,
        revision: Int?,
        acknowledgement: OrderBackendAcknowledgementEntity?
    ): Long? {
        // A deletion time comes only from an acknowledgement for the same shop, order and
        // revision, a null revision counting as 0, with a positive confirmation time.
        if (acknowledgement == null || acknowledgement.deptId != deptId || acknowledgement.orderId != orderId ||
            acknowledgement.revision != (revision ?: 0).toLong() || acknowledgement.confirmedAtMillis <= 0L
        ) return null
        return acknowledgement.confirmedAtMillis
    }

    @JvmStatic
    fun nextLocalMutationTime(authorizedAtMillis: Long, records: List<DeskRecordEntity>): String {
        // The result starts at the authorization time and moves to one millisecond past any record
        // time not below it: authorized 1000 with records at 1000 and 1005 gives 1006. Records
        // whose update and create times are blank or unparsable are skipped.
        var minimum = authorizedAtMillis
        records.forEach { record ->
            val currentMillis = CoreTimeManager.parseStorageDateTimeMillis(
                record.updateTime?.takeIf { it.isNotBlank() } ?: record.createTime?.takeIf { it.isNotBlank() }
            ) ?: return@forEach
            if (currentMillis >= minimum) {
                // This stops the increment below from overflowing.
                check(currentMillis < Long.MAX_VALUE) { "桌台记录更新时间已达到上限" }
                minimum = currentMillis + 1L
            }
        }

        // The time is written in UTC with millisecond precision and the US locale.
        return CoreDateTimeFormatter.formatInTimeZone(
            Date(minimum),
            "yyyy-MM-dd HH:mm:ss.SSS",
            TimeZone.getTimeZone("UTC"),
            Locale.US,
            false
        )
    }

    @JvmStatic
    fun parse(rawBody: String): OrderReportSubmitResult {
        val response = com.selvero.xyxpos.core.network.parse(rawBody)
        val msg = response.msg
        val data = response.body.getJSONObject("data")
        // A missing or blank result becomes null; a nonblank name matching no
        // OrderReportSyncResult entry throws PARSE at once.
        val resultName = (data?.getString("result") ?: "").trim().takeIf { it.isNotBlank() }
        val result = resultName?.let { name ->
            OrderReportSyncResult.entries.firstOrNull { it.name == name }
                ?: throw CoreNetworkException(
                    CoreNetworkErrorType.PARSE,
                    "\u8ba2\u5355\u540c\u6b65\u54cd\u5e94\u7f3a\u5c11\u6709\u6548 result"
                )
        }
        // CONFLICT returns before the success flag is read; FAILED on an unsuccessful response
        // also returns, and any other unsuccessful response is passed to requireSuccess.
        if (result == OrderReportSyncResult.CONFLICT) {
            return toSubmitResult(data, result, msg)
        }
        if (!response.success) {
            if (result == OrderReportSyncResult.FAILED) {
                return toSubmitResult(data, result, msg)
            }
            requireSuccess(rawBody)
        }
        // A response that gets past the checks above still needs a result, or it throws PARSE.
        if (result == null) {
            throw CoreNetworkException(
                CoreNetworkErrorType.PARSE,
                "\u8ba2\u5355\u540c\u6b65\u54cd\u5e94\u7f3a\u5c11\u6709\u6548 result"
            )
        }
        return toSubmitResult(data, result, msg)
    }


    @JvmStatic
    fun requireObjectArray(array: JSONArray?, name: String): ArrayList<JSONObject> {
        if (array == null) {
            throw IllegalArgumentException("${name}\u6570\u7ec4\u7f3a\u5931")
        }
        // Viewing the array as List<Any?> lets each element be checked; the first non-object
        // throws with its index, and an empty array gives an empty list.
        val items: List<Any?> = array
        val result = ArrayList<JSONObject>(items.size)
        for (index in 0 until items.size) {
            val item = items[index] as? JSONObject
                ?: throw IllegalArgumentException("${name}\u7ed3\u6784\u65e0\u6548 index=$index")
            result.add(item)
        }
        return result
    }

    @JvmStatic
    fun toSubmitResult(
        data: JSONObject?,
        result: OrderReportSyncResult,
        fallbackMessage: String
    ): OrderReportSubmitResult {
        // orderSn and message become empty when data or the key is absent; a blank message is
        // replaced by the envelope's msg.
        val orderSn = data?.getString("orderSn") ?: ""
        val message = data?.getString("message") ?: ""
        return OrderReportSubmitResult(orderSn, result, if (message.isNotBlank()) message else fallbackMessage)
    }

    @JvmStatic
    fun voidBackendAcknowledgement(
        deptId: Long,
        orderId: Long,
        revision: Int?,
        success: Boolean?,
        confirmedAtMillis: Long
    ): OrderBackendAcknowledgementEntity? {
        // Ids must be positive; an unconfirmed or timeless acknowledgement returns null before the
        // revision is checked, so a negative revision throws only when confirmed. A null revision
        // is stored as 0, as confirmedVoidDeletionTime expects.
        require(deptId > 0L && orderId > 0L)
        if (success != true || confirmedAtMillis <= 0L) return null
        val checkedRevision = revision ?: 0
        require(checkedRevision >= 0)
        return OrderBackendAcknowledgementEntity(deptId, orderId, checkedRevision.toLong(), confirmedAtMillis)
    }
}
