/*
 * Tests CoreNetwork's token handling end to end against a local shop backend stub. configure
 * points the base URL at the stub and installs a default config. Its refresh provider activates
 * the device by serial number, records a receipt and stores the new token in the token field,
 * which the access-token provider reads back. The tests cover a 401 that leads to one refresh and
 * one retry with the new bearer token and shop header. They also cover a refused refresh that ends
 * as an HTTP 401 error with no retry, and a scheduled renewal that goes through the same provider.
 * tearDown restores the shared config, override and cache and closes the stub.
 */
package com.selvero.xyxpos.core.network

import android.app.Application
import backend.ShopBackendStub
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreNetworkTest {
    private val backend = ShopBackendStub()

    @Volatile
    private var token: String? = "stale-token"
    /**
     * Each successful activation adds one receipt, which lets a test count refreshes and check the
     * shop and serial number they carried.
     */
    private val receipts = mutableListOf<CoreDeviceActivationReceipt>()

    private fun configure(sn: String) {
        PosNetworkConfig.baseUrlOverride = backend.baseUrl()
        CoreNetwork.defaultConfig = CoreNetworkConfig(
            defaultBaseUrl = PosNetworkConfig.defaultBaseUrl(),
            commonHeaders = mapOf("App-Env" to "PROD"),
            dynamicHeadersProvider = { mapOf("shopId" to "7") },
            enforceTrustedShopContext = true,
            accessTokenProvider = { token },
            tokenRefreshProvider = {
                // As the application's provider does: activate by SN, keep the new token.
                val reply = CoreNetwork.createService(BaseApiService::class.java)
                    .checkDeviceActiveStatus(sn)
                    .blockingFirst()
                // An inactive device's reply is refused: no token, no retry.
                if (reply.getBooleanValue("active")) {
                    val receipt = CoreDeviceActivationReceipt.fromOAuth(reply, sn)
                    receipts += receipt
                    receipt.accessToken.also { token = it }
                } else {
                    null
                }
            },
        )
        // Clearing after the config change makes the next createService build with the new base
        // URL and providers rather than reuse an older build.
        CoreNetwork.retrofitCache.clear()
    }

    @After
    fun tearDown() {
        PosNetworkConfig.baseUrlOverride = null
        CoreNetwork.defaultConfig = CoreNetworkConfig()
        CoreNetwork.retrofitCache.clear()
        backend.close()
    }

    @Test
    fun a401RefreshesTheTokenOnceAndRetriesWithBearerAndShopHeader() {
        backend.bindDevice("SN-1", 7L, "Front")
        configure("SN-1")

        // runBlocking drives the suspending call. The stub returns the device bound to shop 7.
        val devices = runBlocking { CoreNetwork.createService(BaseApiService::class.java).getKdsStalls(7L) }

        assertEquals(listOf("SN-1"), devices.map { it.sn })
        val requests = backend.requests()
        assertEquals(
            listOf("/organize/rest/app/device/list", "/auth/oauth2/token", "/organize/rest/app/device/list"),
            requests.map { it.path },
        )
        // The expected order: the stale token is sent first, the token endpoint is called with no
        // bearer header, and the retry carries the token the refresh stored.
        assertEquals("Bearer stale-token", requests[0].authorization)
        // The token endpoint is token-free: no Authorization header.
        assertNull(requests[1].authorization)
        assertEquals("Bearer $token", requests[2].authorization)
        // The retry also carries the shopId header from the dynamic headers provider.
        assertEquals("7", requests[2].shopId)
        assertEquals(listOf(7L to "SN-1"), receipts.map { it.shopId to it.sn })
    }

    @Test
    fun aRefusedRefreshMapsTheReplyToAnHttpError() {
        // SN-UNBOUND is never bound on the stub, so the activation reply is inactive and the
        // provider returns null.
        configure("SN-UNBOUND")

        try {
            CoreNetwork.createService(BaseApiService::class.java)
                .unbindDevices(CoreRequestBodyFactory.json(listOf("SN-2")))
                .blockingFirst()
            fail("expected CoreNetworkException")
        } catch (error: CoreNetworkException) {
            // With no new token, the original 401 reply becomes the error: type HTTP, code 401 and
            // the server's message.
            assertEquals(CoreNetworkErrorType.HTTP, error.errorType)
            assertEquals(401, error.code)
            assertEquals("unauthorized", error.message)
        }
        // One refresh attempt, no retry.
        assertEquals(
            listOf("/organize/rest/app/device/unbind", "/auth/oauth2/token"),
            backend.requests().map { it.path },
        )
    }

    @Test
    fun aRenewalDueBeforeExpiryFetchesTheNewTokenThroughTheRefreshProvider() {
        backend.bindDevice("SN-1", 7L, "Front")
        configure("SN-1")

        // Job 4's renewal loop, once the stored token's renewal moment has come.
        CoreAccessTokenRenewal("stale-token", 0L).refreshTokenRenewal(EmptyCoroutineContext)

        // Only the token endpoint is called, with no business request, and the stored token is the
        // one from the single receipt.
        assertEquals(listOf("/auth/oauth2/token"), backend.requests().map { it.path })
        assertEquals(receipts.single().accessToken, token)
    }
}
