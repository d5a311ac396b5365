/*
 * Orders values of many types with one Comparator whose branch is fixed by the classId given at
 * construction. Each branch casts both arguments to the type it expects and compares one key with
 * compareValues, which puts nulls before non-null values and otherwise uses natural order. A
 * classId paired with the wrong element type throws ClassCastException on the first comparison,
 * and any id outside 0 to 16 falls to the OrderInfoDetailEntity lotTime branch.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import kotlin.comparisons.compareValues

internal class OrderPaymentHistoryMapperMapComparator(
    private val classId: Int
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return when (classId) {
            0 -> compareValues(
                (a as OrderPaymentHistoryLine).occurredAt,
                (b as OrderPaymentHistoryLine).occurredAt
            )
            1 -> compareValues((a as JSONObject).getLongValue("id"), (b as JSONObject).getLongValue("id"))
            2 -> compareValues((a as GoodsStockShape).id, (b as GoodsStockShape).id)
            3 -> compareValues((a as PackageStockShape).id, (b as PackageStockShape).id)
            4 -> compareValues((a as GoodsStockShape).id, (b as GoodsStockShape).id)
            5 -> compareValues((a as PackageStockShape).id, (b as PackageStockShape).id)
            6 -> {
                // Offline requests sort by their sequence; unparsable ones just before all other keys, which sort last.
                val first = a as JSONObject
                val second = b as JSONObject
                // Example: an offline key whose value parses with sequence 5 sorts before one with
                // sequence 9, and both sort before any other key at Long.MAX_VALUE; a value that
                // parses but lacks sequence counts as 0.
                val leftSequence = if (first.getString("key").startsWith("offline_business_request:")) {
                    try {
                        JSON.parseObject(first.getString("value")).getLongValue("sequence")
                    } catch (e: Exception) {
                        Long.MAX_VALUE - 1
                    }
                } else {
                    Long.MAX_VALUE
                }
                val rightSequence = if (second.getString("key").startsWith("offline_business_request:")) {
                    try {
                        JSON.parseObject(second.getString("value")).getLongValue("sequence")
                    } catch (e: Exception) {
                        Long.MAX_VALUE - 1
                    }
                } else {
                    Long.MAX_VALUE
                }
                compareValues(leftSequence, rightSequence)
            }
            7 -> compareValues((a as GoodsInventoryEntity).targetType, (b as GoodsInventoryEntity).targetType)
            8 -> compareValues((a as GoodsInventoryEntity).targetType, (b as GoodsInventoryEntity).targetType)
            // Null ids compare as 0, so they tie with an entity whose id is 0 instead of sorting
            // first.
            9 -> compareValues((a as DeskRecordEntity).id ?: 0L, (b as DeskRecordEntity).id ?: 0L)
            // Unlike branch 6, a value that fails to parse counts as sequence 0 here, so it sorts
            // before positive sequences.
            10 -> compareValues(
                runCatching { JSON.parseObject((a as CoreKeyValueEntity).value).getLongValue("sequence") }
                    .getOrDefault(0L),
                runCatching { JSON.parseObject((b as CoreKeyValueEntity).value).getLongValue("sequence") }
                    .getOrDefault(0L)
            )
            11 -> compareValues((a as OrderMutationReceiptRecord).sourceSn, (b as OrderMutationReceiptRecord).sourceSn)
            12 -> compareValues((a as PaymentRefundAmountPolicy.PaymentSnapshot).id, (b as PaymentRefundAmountPolicy.PaymentSnapshot).id)
            13 -> compareValues((a as OrderSyncRequiredMarkerCorruption).key, (b as OrderSyncRequiredMarkerCorruption).key)
            // The arguments are swapped, which reverses the order: true values come before false
            // ones.
            14 -> compareValues((b as PaymentRefundAmountPolicy.PaymentSnapshot).isCash, (a as PaymentRefundAmountPolicy.PaymentSnapshot).isCash)
            // Lists sort by their sixth element parsed as an Int; a shorter list or non-numeric
            // text throws instead of comparing.
            15 -> compareValues(((a as List<*>)[5] as String).toInt(), ((b as List<*>)[5] as String).toInt())
            // false sorts before true, so non-VOID bundles come first and VOID ones last.
            16 -> compareValues((a as OrderSyncBundle).order.orderStatus == "VOID", (b as OrderSyncBundle).order.orderStatus == "VOID")
            else -> compareValues((a as OrderInfoDetailEntity).lotTime, (b as OrderInfoDetailEntity).lotTime)
        }
    }
}
