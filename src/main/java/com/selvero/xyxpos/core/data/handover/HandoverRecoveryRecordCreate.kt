/*
 * Builds the handover record for a shift on the master. moneyLines turns each row of a raw query
 * into a net amount. create sums the staff's unclaimed paid payments, plus their recharges when
 * member balance counts, into cash and other totals. It then reads the reserve and modified cash
 * from ShiftCashStore and takes a local handover id. From these it builds the local-commit JSON
 * (read back by EdgeToEdgeBase.fromJson) and the backend report request (sent by
 * CurrentStationClient). The caller must hold an open transaction and an unchanged shop scope.
 */
package com.selvero.xyxpos.core.data.handover

import androidx.sqlite.db.SimpleSQLiteQuery
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.`TypeUtils$1`
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.util.CateringXPaymentSequence
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Local handover ids; the backend gives its own id when it accepts the report. */
private val handoverIdSequence = CateringXPaymentSequence(0L, 0L)

/** One unclaimed payment or recharge of the shift's staff: id, order (payments only), cash or not, amount. */
private class HandoverMoneyLine(val id: Long, val orderId: Long?, val cash: Boolean, val amount: BigDecimal)

/**
 * Columns are read by position: 0 id, 1 pay type, 2 amount, and only when withOrder is true, 3
 * order id and 4 refunded amount. The recharge query has three columns, so it passes false.
 */
private fun CoreRoomDatabase.moneyLines(sql: String, args: Array<Any>, withOrder: Boolean): List<HandoverMoneyLine> {
    val lines = ArrayList<HandoverMoneyLine>()
    query(SimpleSQLiteQuery(sql, args)).use { cursor ->
        while (cursor.moveToNext()) {
            // The amount is read as text rather than a double. A null column or a null conversion
            // counts as zero.
            val amount = `TypeUtils$1`.toBigDecimal(if (cursor.isNull(2)) null else cursor.getString(2)) ?: BigDecimal.ZERO
            // The net amount is the amount minus the refund. Example: a 30.00 payment with 10.00
            // refunded adds 20.00.
            val refunded = if (withOrder) {
                `TypeUtils$1`.toBigDecimal(if (cursor.isNull(4)) null else cursor.getString(4)) ?: BigDecimal.ZERO
            } else {
                BigDecimal.ZERO
            }
            // Only a pay type of exactly "CASH" counts as cash. A null type or any other spelling
            // goes to other payment.
            lines.add(
                HandoverMoneyLine(
                    id = cursor.getLong(0),
                    orderId = if (withOrder && !cursor.isNull(3)) cursor.getLong(3) else null,
                    cash = !cursor.isNull(1) && cursor.getString(1) == "CASH",
                    amount = amount - refunded,
                ),
            )
        }
    }
    return lines
}

/**
 * Computes the handover of [snapshot] on the master, inside the commit's transaction: the paid
 * payments its staff collected that no handover claimed yet (and, when the shop counts member
 * balance in the handover, the staff's unclaimed recharges), split into cash and other payment;
 * the shift's reserve and modified cash from its cash store; the handover row, the ids it claims
 * (the paid orders are published again) and the backend report request built from them.
 */
fun HandoverRecoveryRecord.Companion.create(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    snapshot: PosShiftSessionSnapshot,
    staffId: Long,
    source: HandoverCommandSource,
    includeMemberBalance: Boolean,
    execution: CoroutineScope,
): HandoverRecoveryRecord {
    val shopId = token.shopId
    // A snapshot for another shop or another staff member throws IllegalArgumentException.
    require(snapshot.shopId == shopId && snapshot.staffId == staffId)
    check(!snapshot.handedOver) { "SHIFT_ALREADY_CLOSED" }
    // With no open transaction this fails with IllegalStateException, before any query runs.
    check(database.inTransaction())
    ShopDataScope.requireUnchanged(token)
    execution.ensureActive()
    // Only PAID payments of this shop and collecting staff that no handover holds yet are read.
    // Rows with a null id are left out, so column 0 always has an id.
    val payments = database.moneyLines(
        "SELECT id, pay_type, total_amount, order_id, refunded_amount FROM order_payment " +
            "WHERE dept_id = ? AND collection_staff_id = ? AND handover_id IS NULL AND pay_status = ? AND id IS NOT NULL",
        arrayOf<Any>(shopId, staffId, PayStatus.PAID.value),
        true,
    )
    // Without member balance, recharges are not read, so they add nothing to the totals and no
    // recharge ids are claimed.
    val recharges = if (includeMemberBalance) {
        database.moneyLines(
            "SELECT id, pay_type_code, amount FROM member_recharge_record " +
                "WHERE dept_id = ? AND staff_id = ? AND handover_id IS NULL AND id IS NOT NULL",
            arrayOf<Any>(shopId, staffId),
            false,
        )
    } else {
        emptyList()
    }
    // Cancellation is checked again after the queries and before any total is computed.
    execution.ensureActive()
    val lines = payments + recharges
    // Example: cash payments 50 and 20, a card payment 30 and a cash recharge 100 give
    // cashierPayment 170, otherPayment 30 and totalPayment 200.
    val cashierPayment = lines.filter { it.cash }.fold(BigDecimal.ZERO) { sum, line -> sum + line.amount }
    val otherPayment = lines.filterNot { it.cash }.fold(BigDecimal.ZERO) { sum, line -> sum + line.amount }
    val totalPayment = cashierPayment + otherPayment
    val cash = ShiftCashStore.snapshot(database, snapshot.shiftId, shopId)
    val reserve = cash.getString("reserve")?.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // With a reserve of 100 and 170 taken in cash, originalCash is 270. A missing or unparseable
    // reserve counts as 0. A missing or unparseable modified entry falls back to originalCash.
    val originalCash = reserve + cashierPayment
    val modifiedCash = cash.getString("modified")?.toBigDecimalOrNull() ?: originalCash
    val handoverAtMillis = System.currentTimeMillis()
    // The id comes from the file-level sequence that every call shares.
    val handoverId = handoverIdSequence.nextId()
    // The begin time prefers the backend open request's value, and otherwise is formatted from the
    // shift start.
    val beginTime = snapshot.backendOpenRequest?.beginTime ?: CoreTimeManager.formatUtcDateTime(snapshot.startAtMillis)
    val endTime = CoreTimeManager.formatUtcDateTime(handoverAtMillis)
    // One order can have several payments, so its id is kept once. Sorting gives the same text for
    // the same set of ids.
    val orderIds = payments.mapNotNull { it.orderId }.distinct().sorted()
    val paymentIds = payments.map { it.id }.sorted()
    val rechargeIds = recharges.map { it.id }.sorted()
    val record = JSONObject(true).apply {
        put("id", handoverId)
        put("deptId", shopId)
        put("empId", staffId)
        put("beginTime", beginTime)
        put("endTime", endTime)
        put("originalCashReserve", reserve.toPlainString())
        // Both reserve fields carry the same value, here and in the report request.
        put("modifiedCashReserve", reserve.toPlainString())
        put("originalCash", originalCash.toPlainString())
        put("modifiedCash", modifiedCash.toPlainString())
        put("cashierPayment", cashierPayment.toPlainString())
        put("otherPayment", otherPayment.toPlainString())
        put("createTime", endTime)
        // fastjson drops this null when writing, so fromJson reads remoteHandoverId back as null.
        put("remoteHandoverId", null)
        put("isDeleted", false)
        put("deletedAt", 0L)
    }
    val localCommit = JSONObject(true).apply {
        put("record", record)
        put("orderIds", JSONArray(orderIds.toList<Any>()))
        put("paymentIds", JSONArray(paymentIds.toList<Any>()))
        put("rechargeIds", JSONArray(rechargeIds.toList<Any>()))
        // syncOrderIds starts as the same list as orderIds: the paid orders to be published again.
        put("syncOrderIds", JSONArray(orderIds.toList<Any>()))
    }
    val reportRequest = JSONObject(true).apply {
        put("sourceShiftId", snapshot.shiftId)
        put("openHandoverId", snapshot.backendOpenHandoverId)
        put("deptId", shopId)
        put("empId", staffId)
        put("deviceId", source.deviceId)
        put("deviceSn", source.deviceSn)
        put("beginTime", beginTime)
        put("endTime", endTime)
        put("originalCashReserve", reserve.toPlainString())
        put("modifiedCashReserve", reserve.toPlainString())
        put("originalCash", originalCash.toPlainString())
        put("modifiedCash", modifiedCash.toPlainString())
        put("cashierPayment", cashierPayment.toPlainString())
        put("otherPayment", otherPayment.toPlainString())
        put("totalPayment", totalPayment.toPlainString())
        put("includeMemberBalance", includeMemberBalance)
        put("paymentIds", JSONArray(paymentIds.toList<Any>()))
        put("rechargeIds", JSONArray(rechargeIds.toList<Any>()))
        put("createTime", endTime)
    }
    // The scope is checked again just before returning, so no record is handed back for a scope
    // that changed while it was built.
    ShopDataScope.requireUnchanged(token)
    // The record starts with remoteAccepted false and no remote id. CurrentStationClient sets
    // these through markRemoteAccepted once the backend accepts the report.
    return HandoverRecoveryRecord(
        shopId = shopId,
        shiftId = snapshot.shiftId,
        staffId = staffId,
        sessionId = source.sessionId,
        sourceSn = source.sn,
        shiftStartAtMillis = snapshot.startAtMillis,
        handoverId = handoverId,
        handoverAtMillis = handoverAtMillis,
        totalPayment = totalPayment,
        includeMemberBalance = includeMemberBalance,
        createTimeText = endTime,
        beginTimeText = beginTime,
        endTimeText = endTime,
        reportRequestJson = reportRequest.toJSONString(),
        remoteAccepted = false,
        localCommitJson = localCommit.toJSONString(),
        remoteHandoverId = null,
        printPayload = null,
    )
}
