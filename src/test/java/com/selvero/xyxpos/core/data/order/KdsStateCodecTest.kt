/*
 * Round-trips a kitchen display state through encodeState and HandlerCompat.decodeState. It checks
 * that the result is the same fact, keeps its transition and re-encodes to identical text. A state
 * whose process value is not known must fail to decode with IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KdsStateCodecTest {

    /**
     * Each row stores its process as storageValue, together with the BigDecimal 2.50, a fixed time
     * string and an optional operator name.
     */
    private fun row(itemId: Long, process: OrderGoodsKdsProcess, operator: String?) =
        KdsStateRow(itemId, BigDecimal("2.50"), process.storageValue, "2026-01-01 10:00:00", operator, "", "")

    @Test
    fun aStoredKitchenStateReadsBackAsTheSameFact() {
        // Three rows at different stages, one of them carrying a completed event id, plus a
        // transition on item 21.
        val state = KdsStateSnapshot(
            shopId = 7L, orderId = 11L, rootItemId = 21L, packageItem = false, version = 3L,
            sourceSn = "SN1", eventId = "e-1",
            rows = listOf(
                row(21L, OrderGoodsKdsProcess.WAIT_COOKING, "Ann"), row(22L, OrderGoodsKdsProcess.WAIT_GARNISH, null),
                row(23L, OrderGoodsKdsProcess.COMPLETED, null).copy(completedEventId = "e-0"),
            ),
            transition = KdsStateTransition(21L, OrderGoodsKdsProcess.WAIT_GARNISH, OrderGoodsKdsProcess.WAIT_COOKING, false),
            notice = null,
        )
        val decoded = HandlerCompat.decodeState(state.encodeState())
        assertTrue(decoded.sameFact(state))
        assertEquals(state.transition, decoded.transition)
        // A null operator name is still null after decoding, not a text value.
        assertEquals(null, decoded.rows[1].operatorName)
        // Re-encoding the decoded state gives the exact same text.
        assertEquals(state.encodeState(), decoded.encodeState())
    }

    @Test(expected = IllegalArgumentException::class)
    fun aStateWithAnUnknownProcessIsRefused() {
        val state = KdsStateSnapshot(
            7L, 11L, 21L, false, 3L, "SN1", "e-1", listOf(row(21L, OrderGoodsKdsProcess.WAIT_PASS, null)), null, null,
        )
        // The encoded text is edited so that the wait_pass value reads served, which matches no
        // process.
        HandlerCompat.decodeState(state.encodeState().replace("wait_pass", "served"))
    }
}
