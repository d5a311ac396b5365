/*
 * Checks that OrderSyncCodec keeps kitchen state and missing inventory warnings through an encode
 * and decode round trip. The envelope is decoded from JSON whose kdsStates entry comes from
 * KdsStateSnapshot.encodeState. Its inventory snapshot carries no warning fields. The envelope is
 * then encoded and decoded again, and both fields must match before and after.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import com.selvero.xyxpos.core.data.order.KdsStateRow
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.KdsStateTransition
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderSyncEnvelopeSerializeFilterTest {

    // A kitchen state that moved from cooking to the pass, and a stock row sent without its warning settings.
    private fun envelope(): OrderSyncEnvelope {
        // Shop 7, order 1, one row for item 2. The transition moves that item from WAIT_COOKING to
        // WAIT_PASS.
        val kds = KdsStateSnapshot(
            7L, 1L, 2L, false, 1L, "POS-1", "e1",
            listOf(KdsStateRow(2L, BigDecimal.ONE, "wait_pass", "2024-01-01 10:00:00", null, "", "")),
            KdsStateTransition(2L, OrderGoodsKdsProcess.WAIT_COOKING, OrderGoodsKdsProcess.WAIT_PASS, false),
            null,
        )
        // The inventory entry has no warning fields. The sent envelope's
        // incompleteInventoryWarnings is therefore whatever decode makes of their absence, and
        // encode must reproduce that.
        return OrderSyncCodec.decode(
            """{"order":{"id":1,"orderType":"DINE_IN","currencyPoint":2,"currencyCalculation":"ROUND"},""" +
                """"kdsStates":[${kds.encodeState()}],""" +
                """"inventorySnapshots":[{"deptId":7,"targetType":"goods","targetId":3,"specId":0,"count":5}]}""",
        )
    }

    @Test
    fun encodedEnvelopeDecodesWithItsKitchenStateAndMissingWarnings() {
        val sent = envelope()
        // The round trip goes through the codec's own encoder.
        val received = OrderSyncCodec.decode(OrderSyncCodec.encode(sent))

        assertEquals(sent.kdsStates, received.kdsStates)
        assertEquals(sent.incompleteInventoryWarnings, received.incompleteInventoryWarnings)
    }
}
