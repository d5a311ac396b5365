/*
 * Sets up fastjson serialization for order report payloads using a per-type table of property
 * names to leave out and two property filters. The first filter uses that table to remove the
 * listed names from matching entity classes. The second filter drops null values and applies
 * order-type and payment rules. fastjson writes a property only when every filter in the array
 * returns true, so the two filters combine as an AND.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.serializer.PropertyFilter
import com.alibaba.fastjson.serializer.SerializeFilter

object OrderReportRequestJsonCodec {

    /**
     * Keys are matched with isInstance, so subclasses of a listed entity lose the same names. A
     * name is dropped only for its own type: status is removed from package items but not from
     * goods items.
     */
    val excludedReportFieldsByType = buildMap<Class<*>, Set<String>> {
        put(
            OrderInfoEntity::class.java,
            setOf(
                "serviceRate",
                "mealEndTime",
                "serviceStaffName",
                "settleAmount",
                "calculate",
                "handoverId",
                "reported",
                "deviceSn",
                "isDeleted",
                "deletedAt"
            )
        )
        put(
            OrderInfoDetailEntity::class.java,
            setOf("sourceSn")
        )
        put(
            OrderGoodsItemEntity::class.java,
            setOf(
                "serveMeal",
                "kdsProcess",
                "mealEndTime",
                "mealedCount",
                "rushStatus",
                "rushTime"
            )
        )
        put(
            OrderPackageItemEntity::class.java,
            setOf(
                "status",
                "serveMeal",
                "kdsProcess",
                "mealEndTime",
                "mealedCount"
            )
        )
        put(
            OrderPaymentEntity::class.java,
            setOf(
                "qrCode",
                "handoverId",
                "collectionStaffId",
                "collectionStaffName",
                "collectionSourceSn",
                "refundStaffId",
                "refundStaffName",
                "refundSourceSn",
                "confirmedChangeAmount",
                "confirmedChangeTime",
                "refundedAmount"
            )
        )
    }

    // Drops local-only fields, then keeps only non-null values apart from the takeNo/payNo special cases.
    val filters: Array<SerializeFilter> = arrayOf(
        object : PropertyFilter {
            override fun apply(source: Any?, name: String, value: Any?): Boolean {
                // Example: for an OrderInfoEntity property named settleAmount, the first entry
                // matches, so excluded is true and apply returns false.
                val excluded = excludedReportFieldsByType.any { (type, fields) ->
                    type.isInstance(source) && name in fields
                }
                return !excluded
            }
        },
        object : PropertyFilter {
            override fun apply(source: Any?, name: String, value: Any?): Boolean {
                return when {
                    // Dine-in orders never report a takeNo, even when one is set.
                    source is OrderInfoEntity && name == "takeNo" ->
                        value != null && OrderType.fromValue(source.orderType) != OrderType.DINE_IN
                    // This filter never rejects payNo, whether it is null or not.
                    source is OrderPaymentEntity && name == "payNo" ->
                        true
                    else ->
                        value != null
                }
            }
        }
    )
}
