/*
 * Runs CoreNetworkCommonParamsInterceptor in a bare OkHttp client against a local backend stub and
 * inspects the one request the stub records. The post helper builds a fresh stub per call and
 * sends a JSON POST whose URL already carries shopId=3. It returns the recorded query and parsed
 * body as one JSON string. With trusted shop context enforced, the interceptor's shopId replaces
 * whatever the caller put in body and query. With the skip header, every shopId key disappears
 * from both.
 */
package com.selvero.xyxpos.core.network

import android.app.Application
import backend.ShopBackendStub
import com.alibaba.fastjson.JSON
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreNetworkCommonParamsInterceptorTest {

    private fun post(config: CoreNetworkConfig, body: String, skipShop: Boolean = false): String {
        ShopBackendStub().use { backend ->
            val client = OkHttpClient.Builder()
                .addInterceptor(CoreNetworkCommonParamsInterceptor { config })
                .build()
            val request = Request.Builder()
                .url(backend.baseUrl() + "business/rest/app/order/sync?shopId=3")
                .apply { if (skipShop) header("X-Core-Skip-Shop-Context", "true") }
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().close()
            // single() fails the test if the interceptor made no request or more than one.
            val recorded = backend.requests().single()
            return JSON.toJSONString(mapOf("query" to recorded.query, "body" to JSON.parseObject(recorded.body)))
        }
    }

    @Test
    fun enforcedShopContextReplacesTheRequestShopAndAddsCommonParams() {
        val config = CoreNetworkConfig(
            commonParams = mapOf("shopId" to "7", "deviceSn" to "SN1"),
            enforceTrustedShopContext = true,
        )
        val sent = JSON.parseObject(post(config, """{"shopId":5,"createdAt":"2024-01-02T03:04:05.123"}"""))
        val body = sent.getJSONObject("body")
        assertEquals("7", body.getString("shopId"))
        assertEquals("SN1", body.getString("deviceSn"))
        // The timestamp loses its T separator and milliseconds and comes out as date, a space,
        // then time to the second.
        assertEquals("2024-01-02 03:04:05", body.getString("createdAt"))
        // The URL's shopId=3 is replaced by the enforced 7 as well.
        assertEquals("7", sent.getJSONObject("query").getString("shopId"))
    }

    @Test
    fun skippedShopContextDropsEveryShopId() {
        val config = CoreNetworkConfig(commonParams = mapOf("shopId" to "7"), enforceTrustedShopContext = true)
        val sent = JSON.parseObject(post(config, """{"ShopId":5,"a":1}""", skipShop = true))
        // The check ignores case because the body used ShopId, and that spelling must go too.
        assertFalse(sent.getJSONObject("body").keys.any { it.equals("shopId", ignoreCase = true) })
        assertFalse(sent.getJSONObject("query").keys.any { it.equals("shopId", ignoreCase = true) })
    }
}
