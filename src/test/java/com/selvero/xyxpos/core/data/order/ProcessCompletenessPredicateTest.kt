/*
 * Applies ProcessCompletenessPredicate, used as a Boolean function, to a list of process rows for
 * a bundle holding order 5, which is linked to desk record 9. Each row varies its id, order id,
 * desk record id and shop. The expected list pairs one Boolean with each row, in order.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The process rule isolateProcessFacts applies to a synced order bundle. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProcessCompletenessPredicateTest {

    /**
     * The order's deskRecordId of 9 is what lets a process that names only a desk record match.
     */
    private val bundle = OrderSyncBundle(
        order = OrderInfoEntity(
            5L, "SN5", null, "DINE_IN", null, null, "PAY", "POS", null, null,
            BigDecimal("10.00"), null, null, BigDecimal("10.00"), null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, 7L, 1, null, null, null,
            null, "ONLINE", null, null, null, true, 2, "HALF_UP", null, null,
            reported = true,
        ).copy(deskRecordId = 9L),
        items = emptyList(),
    )

    /**
     * Builds a PLACE_ORDER process in shop 7 by default, varying only its id, order, desk record
     * and shop.
     */
    private fun process(id: Long, orderId: Long?, recordId: Long?, deptId: Long = 7L) = OrderProcessEntity(
        id = id, recordId = recordId, processType = "PLACE_ORDER", operationSource = "CASHIER", createBy = null,
        createTime = null, description = null, deptId = deptId, orderId = orderId, operatorId = null,
        operatorName = null, authorizerId = null, authorizerName = null, authorizationTime = null, reasonId = null,
        reasonType = null, reasonRemark = null,
    )

    @Test
    fun keepsOnlyThisShopsProcessesOfTheOrderItsLinksOrItsDeskRecord() {
        // In the expected list, id 3 from the first set is dropped even though it names order 5.
        // Id 4 from the second set is kept even though it names order 6.
        val rule = ProcessCompletenessPredicate(setOf(3L), 7L, 5L, hashSetOf(4L), bundle)
        // Rows 1 and 2 match order 5 and record 9. Rows 6 and 7 name order 6 and record 8. Row 8
        // is in shop 8.
        assertEquals(
            listOf(true, true, false, true, false, false, false),
            listOf(
                process(1L, 5L, null),
                process(2L, null, 9L),
                process(3L, 5L, null),
                process(4L, 6L, null),
                process(6L, 6L, null),
                process(7L, null, 8L),
                process(8L, 5L, null, deptId = 8L),
            ).map(rule),
        )
    }
}
