/*
 * Serializes an order entity with OrderReportRequestJsonCodec.filters and parses the result back
 * into a JSONObject. The test then checks which keys a report request carries: local-only fields
 * and null values are dropped, and takeNo depends on the order type.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderReportRequestJsonCodecTest {

    /**
     * A settled order whose take number is A012 and whose local fields are set. Only the order
     * type varies.
     */
    private fun order(orderType: String) = OrderInfoEntity(
        7L, "SN7", "A012", orderType, null, null, "SETTLE", "POS", null, null,
        BigDecimal("10.00"), null, null, BigDecimal("10.00"), null, null, null, null, null, null,
        BigDecimal("0.1"), null, "2026-01-01 12:00:00", null, null, null, null, null, null, null,
        "Ann", null, null, BigDecimal("10.00"), null, 3L, 2, null, null, null,
        null, null, null, null, null, true, 2, "HALF_UP", null, null,
        handoverId = 9L, reported = true, deviceSn = "DEV1",
    )

    /**
     * The parse round trip turns the filtered output into a map whose keys can be checked one by
     * one.
     */
    private fun report(entity: OrderInfoEntity): JSONObject =
        JSON.parseObject(JSON.toJSONString(entity, OrderReportRequestJsonCodec.filters))

    @Test
    fun localFieldsAndNullsAreLeftOutAndTakeNoOnlyLeavesWithoutATable() {
        val takeOut = report(order(OrderType.TAKE_OUT.apiValue))
        assertEquals("A012", takeOut.getString("takeNo"))
        assertEquals("SN7", takeOut.getString("orderSn"))
        for (local in listOf("serviceRate", "mealEndTime", "serviceStaffName", "settleAmount", "calculate", "handoverId", "reported", "deviceSn")) {
            assertFalse(local, takeOut.containsKey(local))
        }
        // A field left null in the entity is absent from the report, not sent as null.
        assertFalse(takeOut.containsKey("phone"))
        assertTrue(takeOut.containsKey("totalAmount"))

        val dineIn = report(order(OrderType.DINE_IN.apiValue))
        // The same order as dine-in carries no takeNo, because a dine-in order has a table.
        assertFalse(dineIn.containsKey("takeNo"))
    }
}
