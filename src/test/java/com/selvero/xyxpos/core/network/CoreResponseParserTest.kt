package com.selvero.xyxpos.core.network

import android.app.Application
import com.selvero.xyxpos.core.ui.text.CoreText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreResponseParserTest {

    @Test
    fun businessRefusalsAndMalformedRepliesMapToTheirErrors() {
        assertEquals(true, requireBooleanSuccess("""{"code":200,"ok":true,"data":true}""").body["data"])

        // A refusal keeps the server's code and message; a blank message gets the resource text.
        val refused = assertThrows(CoreApiBusinessException::class.java) {
            requireSuccess("""{"code":500,"ok":false,"msg":"门店已停用"}""")
        }
        assertEquals(500, refused.businessCode)
        assertEquals("门店已停用", refused.message)
        assertNull(refused.userText)
        val blank = assertThrows(CoreApiBusinessException::class.java) { requireSuccess("""{"code":200,"msg":""}""") }
        assertTrue(blank.userText is CoreText.Resource)

        // code must be a JSON number; a quoted code is a parse error, not a success.
        val quoted = assertThrows(CoreNetworkException::class.java) { parse("""{"code":"200","ok":true}""") }
        assertEquals(CoreNetworkErrorType.PARSE, quoted.errorType)
        // A write that the server did not confirm is a business error.
        val unconfirmed = assertThrows(CoreNetworkException::class.java) {
            requireBooleanSuccess("""{"code":200,"ok":true,"data":false,"msg":"重复提交"}""")
        }
        assertEquals(CoreNetworkErrorType.BUSINESS, unconfirmed.errorType)
        assertEquals("重复提交", unconfirmed.message)
    }
}
