/*
 * Turns each OkHttp call-lifecycle callback into one trace event named with an "http." prefix, so
 * a request can be followed from DNS lookup through connect, TLS, headers and bodies to its end or
 * failure. Every override passes through record, which tags the line with the call's identity
 * hash, method and URL, so events from calls running at the same time can be told apart. When a
 * transmission is supplied, the listener also sets its started flag as soon as request headers
 * begin.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreFlowTrace
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * transmission is optional; without it the listener only logs and changes no state.
 */
internal class CoreRequestTiming(
    private val trace: CoreFlowTrace,
    private val transmission: CoreRequestTransmission? = null
) : EventListener() {
    override fun callStart(call: Call) = record(call, "call_start")

    override fun callEnd(call: Call) = record(call, "call_end")

    override fun callFailed(call: Call, ioe: IOException) {
        // Failures carry the full stack trace rather than just the message, so one event can span
        // many lines.
        record(call, "call_failed", "error=${ioe.stackTraceToString()}")
    }

    override fun dnsStart(call: Call, domainName: String) {
        record(call, "dns_start", "host=$domainName")
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<java.net.InetAddress>) {
        record(call, "dns_end", "host=$domainName addresses=$inetAddressList")
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        record(call, "connect_start", "address=$inetSocketAddress proxy=$proxy")
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        record(call, "connect_end", "address=$inetSocketAddress protocol=$protocol")
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        record(
            call,
            "connect_failed",
            "address=$inetSocketAddress protocol=$protocol error=${ioe.stackTraceToString()}"
        )
    }

    override fun secureConnectStart(call: Call) = record(call, "tls_start")

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        // A null handshake logs as version=null cipher=null.
        record(call, "tls_end", "version=${handshake?.tlsVersion} cipher=${handshake?.cipherSuite}")
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        record(
            call,
            "connection_acquired",
            "route=${connection.route()} protocol=${connection.protocol()}"
        )
    }

    override fun requestHeadersStart(call: Call) {
        // The flag is set here, before logging. DNS, connect and TLS events leave it alone, so it
        // stays false when a call fails before it starts writing request headers.
        transmission?.started?.set(true)
        record(call, "request_headers_start")
    }

    override fun requestHeadersEnd(call: Call, request: Request) = record(call, "request_headers_end")

    override fun requestBodyStart(call: Call) = record(call, "request_body_start")

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        record(call, "request_body_end", "bytes=$byteCount")
    }

    /**
     * The "wait" name marks the time spent waiting for the server's reply; the gap between this
     * event and response_headers_end measures that wait.
     */
    override fun responseHeadersStart(call: Call) = record(call, "response_headers_wait")

    override fun responseHeadersEnd(call: Call, response: Response) {
        record(call, "response_headers_end", "code=${response.code}")
    }

    override fun responseBodyStart(call: Call) = record(call, "response_body_start")

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        record(call, "response_body_end", "bytes=$byteCount")
    }

    /**
     * identityHashCode gives the same id for one Call object across all its events, but the ids
     * are not unique over time and can repeat for later calls. An empty details string leaves a
     * trailing space after the URL.
     */
    private fun record(call: Call, name: String, details: String = "") {
        trace.event(
            "http.$name",
            "call=${System.identityHashCode(call)} method=${call.request().method} url=${call.request().url} $details"
        )
    }
}
