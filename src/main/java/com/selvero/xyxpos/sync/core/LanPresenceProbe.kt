package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject as FastJsonObject
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncPeer
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Presence probe (pos_presence_v1): asks target over TCP for its current profile and checks that
 * the answer comes from target in the same sync scope.
 */
fun request(
    peer: SyncPeer,
    target: SyncPeer,
    candidates: List<SyncDeviceLocation>,
    connectionAdmitted: () -> Unit,
    observeResponderAddress: (String) -> Unit
): FastJsonObject {
    require(XLog.isSameSyncScope(peer.profile, target.profile))
    val targetSn = target.profile.sn
    val requestId = UUID.randomUUID().toString()
    val request = FastJsonObject().apply {
        put("id", requestId)
        put("target", targetSn)
        put(
            "requester",
            String(LanMessageCodec.encodeDiscovery(peer.profile, peer.location, null), Charsets.UTF_8)
        )
    }
    // The whole probe (connect, write and read) shares a 3 second budget.
    val deadlineNanos = System.nanoTime() + 3_000_000_000L
    LanMessageCodec.connect(
        candidates,
        3000,
        connectionAdmitted,
        { false },
        "local=${peer.profile.sn} target=$targetSn shopId=${peer.profile.shopId}"
    ).use { socket: Socket ->
        val output = socket.getOutputStream()
            .bufferedWriter(Charsets.UTF_8)
        output.write("pos_presence_v1:${request.toJSONString()}")
        output.newLine()
        output.flush()
        val input = socket.getInputStream()
            .bufferedReader(Charsets.UTF_8)
        val response = StringBuilder()
        while (true) {
            // The reply is read one char at a time up to the first newline, so nothing past the
            // line is buffered. End of stream before a newline counts as a failure.
            // Each read waits only for what is left of the budget, rounded up to whole
            // milliseconds, so 1.5 ms becomes 2 ms. It can never become 0, which a socket treats
            // as waiting with no limit.
            val remainingBudgetNanos = deadlineNanos - System.nanoTime()
            if (remainingBudgetNanos <= 0L) {
                throw SocketTimeoutException("设备连通探测总预算已用尽")
            }
            socket.soTimeout = ((remainingBudgetNanos + 1_000_000L - 1L) / 1_000_000L)
                .toInt()
            val value = input.read()
            if (value < 0) {
                throw IllegalStateException("设备连通探测未返回完整响应")
            }
            if (value == '\n'.code) {
                break
            }
            // Caps the reply at 64 * 1024 chars, so a peer that never sends a newline cannot grow
            // the buffer without limit.
            check(response.length < 64 * 1024) { "设备连通响应过大" }
            response.append(value.toChar())
        }
        val reply = JSON.parseObject(response.toString())
        // The echoed id has to match this request, and the responder must be the target in the
        // same sync scope. Only then is the connection reported admitted a second time.
        check(reply.getString("id") == requestId)
        val responderPeer = LanMessageCodec.decodeDiscoveryResponse(reply.getString("peer"), null).profile
        check(responderPeer.sn == targetSn && XLog.isSameSyncScope(peer.profile, responderPeer))
        connectionAdmitted()
        observeResponderAddress(socket.inetAddress.hostAddress.orEmpty())
        return reply
    }
}
