package com.selvero.xyxpos.core.data.order

import android.database.sqlite.SQLiteException
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.elvishew.xlog.XLog
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.hjq.toast.Toaster
import java.math.BigDecimal
import kotlin.coroutines.CoroutineContext
import okhttp3.ConnectionPool

data object KdsStateStore : CoroutineContext.Key<CoroutineContext.Element> {

    @JvmStatic
    fun logKitchenFailure(token: ShopDataScopeToken, snapshot: KdsStateSnapshot, e: Exception) {
        // Database errors propagate to the caller unchanged; every other exception is checked
        // against the shop scope and then logged.
        if (e is SQLiteException) {
            throw e
        }
        ShopDataScope.requireUnchanged(token)
        val orderId = snapshot.orderId
        Toaster.logSyncFailure(
            "KdsStateStore",
            "\u53a8\u623f\u4e8b\u5b9e\u672a\u66f4\u65b0 token=$token orderId=$orderId rootId=${snapshot.rootItemId}",
            JSON.toJSONString(snapshot),
            e
        )
    }

    // Accepts a desk_info / desk_record mutation whose stored row only differs from the
    // expected "after" row in fields a concurrent desk close may legitimately change.
    @JvmStatic
    fun matches(guard: MutationRowGuard, row: String?, pool: ConnectionPool, keepBefore: Boolean): Boolean {
        val query = guard.query
        if (MutationClosedDeskRecordPolicy.matches(guard, row, pool)) {
            return true
        }
        val table = when {
            query.contains(" FROM \"desk_info\" WHERE ") -> "desk_info"
            query.contains(" FROM \"desk_record\" WHERE ") -> "desk_record"
            else -> return false
        }
        val before = guard.before ?: return false
        val after = guard.after ?: return false
        // A missing row or a mutation whose before and after are identical never matches.
        if (row == null || before == after) {
            return false
        }
        val columns = MutationTableInfo.columns(pool, table)

        // Maps the decoded row values onto the table's columns; null when the counts differ.
        fun fields(values: String): Map<String, Any?>? {
            val decoded = XLog.decode(pool, values)
            if (decoded.size == columns.size) {
                return columns.zip(decoded).toMap()
            }
            return null
        }

        val beforeFields = fields(before) ?: return false
        val afterFields = fields(after) ?: return false
        val resultFields = fields(row) ?: return false
        // desk_info rows get no tolerance: every column must equal "after".
        if (table == "desk_info") {
            return resultFields == afterFields
        }
        // Rows that differ from "after" only in updateBy or updateTime match.
        if (columns.all { column ->
                column in setOf("updateBy", "updateTime") || resultFields[column] == afterFields[column]
            }
        ) {
            return true
        }
        // Closed-desk case: both rows are EMPTY and both carry a non-blank closeTime, so the
        // stored row may differ from "after" in limited ways.
        if (afterFields["deskFlowStatus"] == "EMPTY" && resultFields["deskFlowStatus"] == "EMPTY") {
            val afterCloseTime = afterFields["closeTime"] as CharSequence?
            if (afterCloseTime != null && !afterCloseTime.isBlank()) {
                val resultCloseTime = resultFields["closeTime"] as CharSequence?
                if (resultCloseTime != null && !resultCloseTime.isBlank()) {
                    return columns.all { column ->
                        when (column) {
                            "deptId", "deskId", "id" ->
                                resultFields[column] == afterFields[column] &&
                                    afterFields[column] == beforeFields[column]
                            "status" ->
                                resultFields[column] == "0" || resultFields[column] == afterFields[column]
                            "closeTime", "updateTime", "updateBy" -> true
                            else ->
                                resultFields[column] == afterFields[column] ||
                                    (keepBefore && resultFields[column] == beforeFields[column])
                        }
                    }
                }
            }
        }
        return false
    }

    @JvmStatic
    fun normalizeReason(reason: String?): String? {
        // Null or blank input returns null without a length check.
        val normalized = reason?.trim()?.takeIf { it.isNotEmpty() }
        if (normalized != null) {
            // Counts code points, so a surrogate pair is one character.
            var index = 0
            var count = 0
            while (index < normalized.length) {
                // A lone surrogate counts as one character.
                index += if (Character.isHighSurrogate(normalized[index]) && index + 1 < normalized.length &&
                    Character.isLowSurrogate(normalized[index + 1])
                ) 2 else 1
                count++
            }
            // The limit is in code points, so 100 emoji (200 chars) still pass.
            require(count <= 100) {
                "\u64a4\u5355\u6216\u9000\u83dc\u539f\u56e0\u4e0d\u80fd\u8d85\u8fc7 100 \u4e2a\u5b57"
            }
        }
        return normalized
    }

    @JvmStatic
    fun originalLineAmount(
        count: Int,
        item: OrderGoodsItemEntity,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext(
            CoreMoneyFormatter.decimalPlaces(),
            CoreMoneyFormatter.currencyCalculation()
        )
    ): BigDecimal {
        val multiplier = saleMultiplier(item, count)
        // A zero or negative multiplier also drops the practice and ingredient amounts.
        if (multiplier.signum() <= 0) {
            return BigDecimal.ZERO
        }
        // Weighed dishes add practice and ingredient amounts once, not per unit.
        val extraQuantity = if (item.weightDishes == true) BigDecimal.ONE else BigDecimal.valueOf(count.toLong())
        // Only the unit price is clamped to zero and rounded; practice and ingredient amounts are
        // used as given.
        val price = CoreMoneyFormatter.round(
            (item.price ?: BigDecimal.ZERO).max(BigDecimal.ZERO),
            money.decimalPlaces,
            money.calculation
        )
        return money.sumProducts(
            price to multiplier,
            (item.practiceAmount ?: BigDecimal.ZERO) to extraQuantity,
            (item.ingredientAmount ?: BigDecimal.ZERO) to extraQuantity
        )
    }

    @JvmStatic
    fun prepare(
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        desk: DeskInfoEntity,
        existingDesk: DeskInfoEntity?,
        record: DeskRecordEntity,
        existingRecord: DeskRecordEntity?,
        processes: List<*>,
        ownerSn: String
    ): JSONArray {
        val shopId = token.shopId
        // Desk and record must both belong to the token's shop, and the record must be for this
        // desk.
        require(desk.deptId == shopId && record.deptId == shopId && record.deskId == desk.id)
        // Neither record may carry a positive orderId; null counts as 0.
        require((existingRecord?.orderId ?: 0L) <= 0L && (record.orderId ?: 0L) <= 0L)
        put(rows, desk, existingDesk)
        put(rows, record, existingRecord)
        prepareProcesses(rows, token, record, processes, ownerSn)
        val array = JSONArray()
        array.add(request(desk, record, token, false))
        return array
    }
}
