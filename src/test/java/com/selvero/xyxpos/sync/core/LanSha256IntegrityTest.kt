/*
 * Checks that LanSha256Integrity.protect and verify round-trip a JSON message under a given kind
 * label. It also checks that verify throws IllegalArgumentException when the text is edited or
 * checked under another label.
 */
package com.selvero.xyxpos.sync.core

import android.app.Application
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanSha256IntegrityTest {

    /**
     * JSONObject(true) keeps insertion order. The message mixes a BigDecimal and a nested object,
     * so the check covers more than flat strings.
     */
    private fun message(): JSONObject = JSONObject(true).apply {
        put("type", "sync_message")
        put("amount", java.math.BigDecimal("12.50"))
        put("peer", JSONObject(mapOf("id" to "b", "at" to 1)))
    }

    @Test
    fun protectedMessageVerifiesAndTamperingFails() {
        val text = LanSha256Integrity.protect(message(), "sync_message")
        assertEquals("b", LanSha256Integrity.verify(text, "sync_message").getJSONObject("peer").getString("id"))

        assertThrows(IllegalArgumentException::class.java) {
            // Changing one nested value in the protected text is enough to make verify throw.
            LanSha256Integrity.verify(text.replace("\"b\"", "\"c\""), "sync_message")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The untouched text checked under "discovery" fails, so the label is bound into the
            // protection.
            LanSha256Integrity.verify(text, "discovery")
        }
    }
}
