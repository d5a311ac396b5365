/*
 * Checks that signing a SyncMessage with a BusinessDataTransportSecurity produces a message that
 * verify accepts, and that each kind of mismatch maps to its own BusinessDataTransportAuthResult.
 * The same security value signs every message. The tests build variants with copy, so only one
 * field differs from what the signer used.
 */
package com.selvero.xyxpos.sync.core

import android.app.Application
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BusinessHmacTest {
    private val key = ByteArray(32) { it.toByte() }
    /**
     * The master data version 7 given here is expected to be stamped onto the signed message, as
     * the first test asserts.
     */
    private val security = BusinessDataTransportSecurity(masterDataVersion = 7L, keyId = "k1", hmacKey = key)

    private fun message() = SyncMessage(
        fromSn = "POS-1",
        shopId = 42L,
        toSn = "AD-1",
        payload = SyncPayload(SyncPayloadType.DATA, """{"type":"GOODS_CHANGED"}""", 1_000L),
        environment = "PROD",
    )

    @Test
    fun signedMessageVerifiesAndTamperingIsRejected() {
        val signed = Okio.sign(message(), security)

        assertEquals(BusinessDataTransportAuthResult.ACCEPTED, verify(signed, security))
        assertEquals(7L, signed.masterDataVersion)
        // Only the payload body changes, so a SIGNATURE_INVALID result shows that the signature
        // covers the body.
        val tampered = signed.copy(payload = signed.payload.copy(body = """{"type":"GOODS_CHANGED","x":1}"""))
        assertEquals(BusinessDataTransportAuthResult.SIGNATURE_INVALID, verify(tampered, security))
    }

    @Test
    fun unsignedOtherKeyAndMissingKeyAreRefused() {
        // A message that was never signed is refused with PROTOCOL_MISMATCH, not with a key or
        // signature result.
        assertEquals(BusinessDataTransportAuthResult.PROTOCOL_MISMATCH, verify(message(), security))
        val signed = Okio.sign(message(), security)
        assertEquals(
            BusinessDataTransportAuthResult.KEY_ID_MISMATCH,
            verify(signed, security.copy(keyId = "k2")),
        )
        assertEquals(
            BusinessDataTransportAuthResult.KEY_UNAVAILABLE,
            verify(signed, security.copy(hmacKey = ByteArray(16))),
        )
    }
}
