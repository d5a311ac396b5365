/*
 * Tests the masking rules of CoreLogRedactor.redact. Secret values in header lines, JSON fields
 * and query strings become <redacted>. A member code is masked only inside authentication
 * operations. Turning off the shared redactionEnabled flag returns the text unchanged.
 */
package com.selvero.xyxpos.core.log

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreLogRedactorTest {

    @After
    fun restore() {
        // The flag lives on a shared object, so it is set back after every test. Otherwise the
        // disabled-redaction test would leak into any test that runs after it.
        CoreLogRedactor.redactionEnabled = true
    }

    @Test
    fun secretsInHeadersFieldsAndQueriesAreMasked() {
        val redacted = CoreLogRedactor.redact(
            "Authorization: Bearer abc.def\n{\"shortPassword\":\"123456\",\"orderId\":7} GET /pay?qrCode=XYZ&page=2"
        )
        assertTrue(redacted.startsWith("Authorization: "))
        assertFalse(redacted.contains("abc.def"))
        assertTrue(redacted.contains("\"shortPassword\":\"<redacted>\""))
        // A non-secret JSON field, here the number orderId, keeps its value.
        assertTrue(redacted.contains("\"orderId\":7"))
        // Every query parameter value is masked, not only the secret one: page=2 also comes out as
        // <redacted>.
        assertTrue(redacted.contains("?qrCode=<redacted>&page=<redacted>"))
        assertFalse(redacted.contains("123456"))
    }

    @Test
    fun memberCodeIsMaskedOnlyForMemberAuthOperations() {
        val auth = CoreLogRedactor.redact("{\"operation\":\"DYNAMIC_CODE\",\"code\":\"8812\"}")
        // The same code field is masked under DYNAMIC_CODE and kept under LIST, so masking depends
        // on the operation field in the same JSON text.
        val other = CoreLogRedactor.redact("{\"operation\":\"LIST\",\"code\":\"8812\"}")
        assertTrue(auth.contains("\"code\":\"<redacted>\""))
        assertTrue(other.contains("\"code\":\"8812\""))
    }

    @Test
    fun disabledRedactionKeepsTheText() {
        CoreLogRedactor.redactionEnabled = false
        assertEquals("password=secret", CoreLogRedactor.redact("password=secret"))
    }
}
