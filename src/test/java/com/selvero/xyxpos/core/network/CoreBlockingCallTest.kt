/*
 * Tests how blockingGetNetwork reports a connection that cannot be made. A Retrofit service points
 * at a loopback port with nothing listening. The failure must come out as a CoreNetworkException
 * of type CONNECT whose cause is the ConnectException itself. tearDown clears the shared Retrofit
 * cache so the service built for that throwaway port is not reused.
 */
package com.selvero.xyxpos.core.network

import android.app.Application
import io.reactivex.Single
import java.net.ConnectException
import java.net.ServerSocket
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreBlockingCallTest {
    interface ProbeApi {
        @GET("probe")
        fun probe(): Single<ResponseBody>
    }

    @After
    fun tearDown() {
        CoreNetwork.retrofitCache.clear()
    }

    @Test
    fun aRefusedConnectionIsThrownAsAConnectFailureWithItsCause() {
        // A port that was just freed refuses the connection.
        val port = ServerSocket(0).use { it.localPort }
        val api = CoreNetwork.createService(ProbeApi::class.java, "http://127.0.0.1:$port/")

        val failure = assertThrows(CoreNetworkException::class.java) { api.probe().blockingGetNetwork() }

        assertEquals(CoreNetworkErrorType.CONNECT, failure.errorType)
        // RxJava's RuntimeException wrapper is gone: the transport failure is the direct cause.
        assertTrue(failure.cause is ConnectException)
        // isBackendTransportFailure must accept the thrown exception as it is, so callers can
        // classify it without unwrapping it.
        assertTrue(isBackendTransportFailure(failure))
    }
}
