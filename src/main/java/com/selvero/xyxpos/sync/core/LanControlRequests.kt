/*
 * Runs a request/reply protocol over the LAN sync link, carried as COMMAND payloads whose body is
 * the marker, a colon and a JSON envelope. A caller of request registers a Pending entry under a
 * random id in the shared pending map, sends the envelope, then suspends until receive sees a
 * reply with the same id and completes that entry's deferred. For a non-reply envelope, receive
 * runs the handler on the object's own scope and sends back either a data or an error object.
 * request can only finish early if incoming messages are fed to receive; otherwise it ends in a
 * timeout.
 */
package com.selvero.xyxpos.sync.core

import android.os.SystemClock
import com.selvero.xyxpos.core.data.payment.OnlinePaymentUnavailableException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal object LanControlRequests {
    /**
     * SupervisorJob keeps one failing handler or delivery coroutine from cancelling the others
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("LanControlRequests"))
    /**
     * Keyed by request id; entries are removed on success, on failure, or when receive takes a
     * reply for them.
     */
    private val pending = ConcurrentHashMap<String, Pending>()

    /**
     * Builds the envelope used both ways, for example {"id":…, "action":…, "reply":false,
     * "body":{…}} after the marker; isResponse sets the reply flag that receive branches on.
     */
    fun payload(
        requestId: String,
        action: String,
        body: JSONObject,
        isResponse: Boolean
    ): SyncPayload =
        SyncPayload(
            SyncPayloadType.COMMAND,
            "$MARKER:${JSONObject()
                .put("id", requestId)
                .put("action", action)
                .put("reply", isResponse)
                .put("body", body)}"
        )

    /**
     * Returns the "data" object of the peer's reply, or throws on timeout, unreachable peer,
     * validation failure or an error reply.
     */
    suspend fun request(
        manager: MasterSlaveSyncManager,
        targetSn: String,
        action: String,
        body: JSONObject,
        validateOwnership: () -> Unit,
        timeoutMs: Long
    ): JSONObject {
        // A zero or negative timeout fails at once with IllegalArgumentException.
        require(timeoutMs > 0L)
        // Captured so that validateRequest can test this caller's cancellation even when it is run
        // from other coroutines, such as receive's delivery job.
        val requestContext = currentCoroutineContext()
        // Uses a monotonic clock so one budget spans sending and waiting. For example, timeoutMs
        // 5000 at 1000 gives deadline 6000, and a check at 4500 leaves 1500.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        fun remainingMillis(): Long {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0L) {
                throw SocketTimeoutException("LAN_CONTROL_TIMEOUT peer=$targetSn action=$action timeoutMs=$timeoutMs")
            }
            return remaining
        }
        // Bundles the three checks (caller still active, ownership, time left). It is handed to
        // the send call and stored in the holder so that receive reruns it before delivering a
        // reply.
        fun validateRequest() {
            requestContext.ensureActive()
            validateOwnership()
            remainingMillis()
        }

        validateRequest()
        // Throws IllegalArgumentException when no role decision exists yet; the shop id is only
        // logged and stored in the holder.
        val routeKey = requireNotNull(manager.latestRoleDecision).localProfile.shopId
        val requestId = UUID.randomUUID().toString()
        val holder = Pending(
            manager = manager,
            peer = targetSn,
            shopId = routeKey,
            action = action,
            validate = ::validateRequest,
            result = CompletableDeferred()
        )
        // Registered before sending so that a fast reply already finds its entry in receive.
        pending[requestId] = holder
        try {
            CoreLogger.i(
                TAG,
                "管理请求发送 id=$requestId peer=$targetSn shopId=$routeKey action=$action body=$body"
            )
            validateRequest()
            val outbound = payload(requestId, action, body, isResponse = false)
            val sent = manager.sendPayloadSequenceToPeer(
                targetSn,
                sequenceOf(outbound),
                remainingMillis(),
                true,
                ::validateRequest
            )
            if (!sent) {
                throw IllegalStateException("LAN_CONTROL_UNREACHABLE")
            }
            CoreLogger.i(
                TAG,
                "管理请求已投递 id=$requestId peer=$targetSn shopId=$routeKey action=$action"
            )
            // Waits only for the budget left after sending; expiry gives null, which is turned
            // into the same timeout exception.
            val wait = withTimeoutOrNull(remainingMillis()) {
                holder.result.await()
            } ?: throw SocketTimeoutException(
                "LAN_CONTROL_TIMEOUT peer=$targetSn action=$action timeoutMs=$timeoutMs"
            )
            validateRequest()
            CoreLogger.i(
                TAG,
                "管理请求收到响应 id=$requestId peer=$targetSn shopId=$routeKey action=$action body=$wait"
            )
            // An error reply becomes OnlinePaymentUnavailableException when its errorCode matches,
            // otherwise an IllegalStateException carrying the peer's message.
            if (wait.has("error")) {
                if (wait.optString("errorCode") == "ONLINE_PAYMENT_UNAVAILABLE") {
                    throw OnlinePaymentUnavailableException()
                }
                error(wait.optString("error").toString())
            }
            // A reply without "data" throws JSONException, and the catch below then clears the
            // entry.
            val data = wait.getJSONObject("data")
            // The two-argument remove drops only this holder. After a delivered reply, receive has
            // usually removed it already.
            pending.remove(requestId, holder)
            return data
        } catch (ex: Exception) {
            CoreLogger.e(
                TAG,
                "管理请求未完成 id=$requestId peer=$targetSn shopId=$routeKey action=$action body=$body",
                ex
            )
            pending.remove(requestId, holder)
            throw ex
        } catch (ex: Throwable) {
            pending.remove(requestId, holder)
            throw ex
        }
    }

    /**
     * Returns false only when the body, after the marker is stripped, is not valid JSON; a missing
     * id or action throws JSONException instead.
     */
    suspend fun receive(
        manager: MasterSlaveSyncManager,
        message: SyncMessage,
        handler: suspend (String, String, JSONObject) -> Any,
        validateOwnership: () -> Unit
    ): Boolean {
        val envelope = runCatching { JSONObject(message.payload.body.removePrefix("$MARKER:")) }
            .getOrNull() ?: return false
        val requestId = envelope.getString("id")
        val action = envelope.getString("action")
        if (envelope.optBoolean("reply", false)) {
            // Removing on the first reply means a duplicate reply with the same id finds nothing
            // and is logged as unmatched.
            pending.remove(requestId)?.let { pendingRequest ->
                val callerContext = currentCoroutineContext()
                // A reply from a different manager or peer is dropped. Its entry is already gone,
                // so the waiting request ends by timeout.
                if (pendingRequest.manager != manager || pendingRequest.peer != message.fromSn) {
                    CoreLogger.w(
                        TAG,
                        "管理响应投递身份不匹配 id=$requestId expectedPeer=${pendingRequest.peer} " +
                            "actualPeer=${message.fromSn} expectedShopId=${pendingRequest.shopId} " +
                            "actualShopId=${message.shopId}"
                    )
                } else {
                    // If the caller is cancelled or validation fails, the deferred is never
                    // completed. The failure is only logged, and the waiting request times out.
                    scope.launch {
                        try {
                            callerContext.ensureActive()
                            pendingRequest.validate()
                            // The reply carries its data or error under "body", as receive writes it.
                            pendingRequest.result.complete(envelope.getJSONObject("body"))
                        } catch (ex: CancellationException) {
                            throw ex
                        } catch (ex: Throwable) {
                            CoreLogger.w(
                                TAG,
                                "管理响应未能交付 id=$requestId peer=${pendingRequest.peer} " +
                                    "shopId=${pendingRequest.shopId} action=${pendingRequest.action}\n" +
                                    ex.stackTraceToString()
                            )
                        }
                    }
                }
            } ?: CoreLogger.w(TAG, "管理响应未匹配请求 id=$requestId peer=${message.fromSn} shopId=${message.shopId} action=$action")
            return true
        }
        // Requests are handled asynchronously; receive returns true before the handler runs.
        scope.launch {
            val handlerContext = coroutineContext
            val response = try {
                handlerContext.ensureActive()
                validateOwnership()
                // The handler's result is wrapped as {"data": result}, which is what request reads
                // back.
                JSONObject().put("data", handler(message.fromSn, action, envelope.getJSONObject("body")))
            } catch (ex: Exception) {
                CoreLogger.e(
                    TAG,
                    "管理请求失败 source=${message.fromSn} shopId=${message.shopId} body=${message.payload.body}",
                    ex
                )
                // Cancellation is rethrown after logging, so no reply is sent.
                if (ex is CancellationException) throw ex
                // Falls back to the exception class name when there is no message; the errorCode
                // lets the requester rebuild the payment exception.
                JSONObject().put("error", ex.message ?: ex.javaClass.simpleName).also {
                    if (ex is OnlinePaymentUnavailableException) {
                        it.put("errorCode", "ONLINE_PAYMENT_UNAVAILABLE")
                    }
                }
            }
            // A failed reply is logged and not retried; the requester then reaches its own
            // timeout.
            try {
                handlerContext.ensureActive()
                validateOwnership()
                CoreLogger.i(
                    TAG,
                    "管理响应发送 id=$requestId target=${message.fromSn} shopId=${message.shopId} action=$action body=$response"
                )
                // The lambda repeats this job's activity and ownership checks for sendToPeer.
                val sent = manager.sendToPeer(
                    message.fromSn,
                    payload(requestId, action, response, isResponse = true)
                ) {
                    handlerContext.ensureActive()
                    validateOwnership()
                }
                if (!sent) {
                    throw IllegalStateException("LAN_CONTROL_REPLY_UNREACHABLE")
                }
            } catch (ex: Exception) {
                CoreLogger.e(
                    TAG,
                    "管理响应未送达 id=$requestId target=${message.fromSn} shopId=${message.shopId} " +
                        "action=$action request=${message.payload.body} response=$response",
                    ex
                )
                if (ex is CancellationException) throw ex
            }
        }
        return true
    }

    // An in-flight request waiting for the peer's reply.
    data class Pending(
        val manager: MasterSlaveSyncManager,
        val peer: String,
        val shopId: Long,
        val action: String,
        val validate: () -> Unit,
        val result: CompletableDeferred<JSONObject>
    )

    private const val TAG = "LanControlRequests"
    /**
     * Prepended by payload and stripped by receive.
     */
    private const val MARKER = "pos_control_v1"
}
