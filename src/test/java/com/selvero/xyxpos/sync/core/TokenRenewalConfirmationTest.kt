/*
 * Drives a LanSyncTransportLambda0 built with a renewed token and checks what it writes into
 * CoreAccessTokenStore. tearDown restores the shared CoreNetwork config and clears the stored
 * token, because both are global state that would otherwise carry over between tests.
 */
package com.selvero.xyxpos.sync.core

import android.app.Application
import com.selvero.xyxpos.core.network.CoreAccessTokenRenewal
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 4: the token a renewal brought back is confirmed and its next renewal scheduled before expiry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenRenewalConfirmationTest {
    private val originalConfig = CoreNetwork.defaultConfig

    @After
    fun tearDown() {
        CoreNetwork.defaultConfig = originalConfig
        CoreAccessTokenStore.clearAccessToken()
    }

    /**
     * The arguments are the device sn, a base URL, the new token, the activation response carrying
     * it with a lifetime of 3600, and a current time of 10000 ms.
     */
    private fun confirmation(baseUrl: String) = LanSyncTransportLambda0(
        DeviceIdentifierUtils.cachedDeviceSn(),
        baseUrl,
        "token-2",
        ActivationResponse(true, "token-2", null, 3_600L),
        10_000L,
    )

    @Test
    fun aRenewedTokenIsRenewedAgainFiveMinutesBeforeItsLifetimeEnds() {
        confirmation(CoreNetwork.defaultConfig.defaultBaseUrl).invoke()

        assertEquals(
            CoreAccessTokenRenewal("token-2", 10_000L + 3_600_000L - 300_000L),
            CoreAccessTokenStore.renewalState.value,
        )
    }

    @Test
    fun aTokenFromAnEndpointThatChangedMeanwhileIsNotConfirmed() {
        CoreAccessTokenStore.clearAccessToken()
        val failure = assertThrows(IllegalStateException::class.java) {
            // A base URL different from the configured default makes the confirmation fail with
            // TOKEN_ENDPOINT_CHANGED and leave no renewal state behind.
            confirmation("https://old.example/").invoke()
        }

        assertEquals("TOKEN_ENDPOINT_CHANGED", failure.message)
        assertEquals(null, CoreAccessTokenStore.renewalState.value)
    }
}
