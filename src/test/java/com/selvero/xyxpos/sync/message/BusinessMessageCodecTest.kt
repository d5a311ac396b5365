/*
 * Checks that BusinessMessageCodec turns a fully populated BusinessMessage into text and back
 * without loss, and that decoding guards the shop and protocol it expects. One message is encoded
 * once, then decoded under its own shop, another shop, a null shop, and with its type name
 * rewritten.
 */
package com.selvero.xyxpos.sync.message

import android.app.Application
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BusinessMessageCodecTest {

    /**
     * Every field is set, and the endpoint is the first entry that is not UNKNOWN, so an equal
     * result after decoding shows that each value really crossed.
     */
    private val message = BusinessMessage(
        messageId = "approval_status_42",
        type = BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        shopId = 7L,
        masterDataVersion = 3L,
        sourceSn = "POS-M",
        sourceEndpoint = BusinessMessageEndpoint.entries.first { it != BusinessMessageEndpoint.UNKNOWN },
        targetSns = setOf("POS-A", "KDS-1"),
        orderId = 9L,
        businessKey = "approval_status_42",
        body = """{"detailId":42,"status":"PASS"}""",
        requireAck = true,
        createdAtMillis = 1_700_000_000_000L,
    )

    @Test
    fun aBusinessMessageCrossesTheWireUnchanged() {
        assertEquals(message, BusinessMessageCodec.decode(7L, BusinessMessageCodec.encode(message)))
    }

    @Test
    fun anotherShopsTopicOrAForeignProtocolIsNotTaken() {
        val encoded = BusinessMessageCodec.encode(message)
        // Shop 8 differs from the message's shop 7, so decode throws, while decodeOrNull returns
        // null for a body of a foreign protocol.
        assertThrows(IllegalArgumentException::class.java) { BusinessMessageCodec.decode(8L, encoded) }
        assertNull(BusinessMessageCodec.decodeOrNull(7L, """{"protocol":"other"}"""))
        // An unknown type survives as UNKNOWN instead of failing the whole message.
        val unknown = encoded.replace("ORDER_AUDIT_STATUS_CHANGED", "SOMETHING_NEW")
        // The rename works on the encoded text because the type name appears in it verbatim, and a
        // null shop is accepted here.
        assertEquals(BusinessMessageType.UNKNOWN, BusinessMessageCodec.decode(null, unknown).type)
    }
}
