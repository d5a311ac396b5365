/*
 * Serialises the LAN sync traffic and makes the local role decision. Discovery requests, discovery
 * responses and sync messages are JSON objects passed through LanSha256Integrity.protect or
 * verify. Each side uses a matching purpose tag: "discovery", "discovery_response" or
 * "sync_message". Decoders check environment, shopId and identity consistency and throw on
 * malformed input. connect dials a peer's candidate addresses within one shared deadline. resolve
 * ranks the persisted local master state against discovered hosts using the two master
 * comparators.
 */
package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.XLog
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import com.selvero.xyxpos.sync.model.canServeAsMaster

/**
 * Stateless helper object; every member works only on its arguments and the monotonic clock, so
 * calls need no set-up order.
 */
internal object LanMessageCodec {
    private const val REASON_DISCOVERY_RESPONSE = "discovery_response"

    /** 候选主设备的优先顺序，较大者优先。 */
    val MASTER_PROFILE_COMPARATOR: Comparator<SyncDeviceProfile> =
        compareBy<SyncDeviceProfile> { it.masterDataVersion }.thenByDescending { it.masterSinceMillis }

    /**
     * Must stay in step with MASTER_PROFILE_COMPARATOR, because resolve compares a persisted local
     * profile against the peer this comparator selects. A higher masterDataVersion wins; on a tie
     * the earlier masterSinceMillis ranks higher. For example, versions 5 and 5 with since 100 and
     * 200 make the 100 peer the maximum.
     */
    val MASTER_PEER_COMPARATOR: Comparator<SyncPeer> =
        compareBy<SyncPeer> { it.profile.masterDataVersion }.thenByDescending { it.profile.masterSinceMillis }

    /** 创建局域网接收线程使用的调度器，线程名带递增序号。 */
    fun newTcpReceiveDispatcher(): ExecutorCoroutineDispatcher {
        // 10 equals Thread.MAX_PRIORITY; the nullable holder is always set here, so every created
        // thread receives it.
        val threadPriority: Int? = 10
        // Each call to newTcpReceiveDispatcher gets its own counter, so thread names restart at
        // lan-receive-1 for every dispatcher.
        val threadIndex = AtomicInteger(0)
        // The cached pool creates threads on demand and reuses idle ones; closing the returned
        // dispatcher shuts this executor down.
        return Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "lan-receive-${threadIndex.incrementAndGet()}").apply {
                threadPriority?.let { priority = it }
            }
        }.asCoroutineDispatcher()
    }

    /** 连接多个候选地址，到达共同截止时间后不再发起新的连接尝试。 */
    fun connect(
        locations: List<SyncDeviceLocation>,
        timeoutMillis: Int,
        onAttemptStarted: () -> Unit = {},
        configureSocket: (Socket) -> Unit,
        context: String
    ): Socket {
        // Throws IllegalArgumentException for a non-positive budget or an empty list, which also
        // guarantees at least one loop iteration below.
        require(timeoutMillis > 0 && locations.isNotEmpty())
        // Keeps the first occurrence of each address/port pair, so caller order still decides the
        // attempt order.
        val candidates = locations.distinctBy { it.address to it.port }
        val deadlineNanos = System.nanoTime() + timeoutMillis * 1_000_000L
        // The accumulator carries the latest IOException, and each new failure suppresses the
        // previous one. The final exception therefore holds the whole failure chain.
        candidates.foldIndexed<SyncDeviceLocation, IOException?>(null) { index, failure, location ->
            onAttemptStarted()
            val remainingMillis = ((deadlineNanos - System.nanoTime()) / 1_000_000L)
                .toInt()
            if (remainingMillis <= 0) {
                throw SocketTimeoutException("LAN connect budget exhausted")
                    .apply { failure?.let(::addSuppressed) }
            }
            // Splits the remaining budget. The last candidate gets all of it, the second-to-last
            // gets three quarters, and earlier ones get an equal share. Example: with 4 candidates
            // and 1000 ms, the first gets 250 ms. If it fully times out, the second gets 750/3 =
            // 250 ms. The third gets 3/4 of 500 = 375 ms, and the last gets about 125 ms.
            val candidatesLeft = candidates.size - index
            val attemptTimeoutMillis = when (candidatesLeft) {
                // The minimum of 1 matters because a Socket connect timeout of 0 means wait
                // forever.
                1 -> remainingMillis.coerceAtLeast(1)
                2 -> (remainingMillis * 3 / 4).coerceAtLeast(1)
                else -> (remainingMillis / candidatesLeft).coerceAtLeast(1)
            }
            val socket = Socket()
            try {
                // Socket options are applied before connecting; an exception here still closes the
                // socket in the catch block.
                configureSocket(socket)
                socket.connect(
                    InetSocketAddress(
                        location.address,
                        requireNotNull(location.port)
                    ),
                    attemptTimeoutMillis
                )
                onAttemptStarted()
                // A non-null accumulator means an earlier address failed; its stack trace is
                // logged with the candidate list.
                failure?.let {
                    CoreLogger.w(
                        "LanAddressConnector",
                        "备用地址建连成功 $context address=${location.address} port=${location.port} " +
                            "candidates=$candidates\n${it.stackTraceToString()}"
                    )
                }
                // foldIndexed is inline, so this return leaves connect directly with the open
                // socket.
                return socket
            } catch (error: Throwable) {
                // A failed socket is closed before deciding whether to continue, so no descriptor
                // leaks across attempts.
                runCatching { socket.close() }
                // Non-IO errors abort immediately. So do interruptions, except
                // SocketTimeoutException, which subclasses InterruptedIOException and must fall
                // through to the next candidate.
                if (error !is IOException ||
                    error is InterruptedIOException &&
                    error !is SocketTimeoutException
                ) throw error
                val nextFailure = error.apply { failure?.let(::addSuppressed) }
                // The last candidate's failure is thrown with all earlier failures suppressed
                // inside it.
                if (index == candidates.lastIndex) throw nextFailure
                nextFailure
            }
        }
        // Required because fold's result is not a Socket. With a non-empty list, the last
        // iteration always returns or throws before this point.
        throw IllegalStateException("LAN connection candidates exhausted")
    }

    /**
     * JSONObject(true) keeps insertion order, so fields are written in the order listed. The
     * "discovery" tag must match the one decodeObservedDiscovery verifies.
     */
    fun encodeDiscovery(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
        credentialProbe: String? = null
    ): ByteArray = LanSha256Integrity.protect(JSONObject(true).apply {
        put("kind", "discovery")
        put("sn", localProfile.sn)
        put("shopId", localProfile.shopId)
        put("environment", CoreSyncEnvironment.requireValid(localProfile.environment))
        // The probe key is written only when a probe is given; responses echo it for
        // decodeDiscoveryResponse to compare.
        credentialProbe?.let { put("credentialProbe", it) }
        // Round-trips the peer through JSON text so it nests as a plain JSONObject that
        // parsePeerObject can read back.
        put("requester", JSON.parseObject(JSON.toJSONString(SyncPeer(localProfile, localLocation))))
    }, "discovery").toByteArray(Charsets.UTF_8)

    /** 校验发现响应的完整性、类型与本轮凭据探针后解析对端资料。 */
    fun decodeDiscoveryResponse(raw: String, credentialProbe: String? = null): SyncPeer {
        val body = LanSha256Integrity.verify(raw, REASON_DISCOVERY_RESPONSE)
        require(body.getString("kind") == REASON_DISCOVERY_RESPONSE) { "局域网发现响应类型无效" }
        // Plain equality, so a null expected probe also requires the response to carry no probe. A
        // non-null probe must match exactly.
        require(body.getString("credentialProbe") == credentialProbe) { "发现响应不属于本轮凭据确认" }
        return parsePeerObject(body.getJSONObject("peer"))
    }

    internal fun decodeObservedDiscovery(
        expectedShopId: Long,
        raw: String,
        localEnvironment: String
    ): LanDiscoveryRequest? {
        val body = LanSha256Integrity.verify(raw, "discovery")
        require(body.getString("kind") == "discovery") { "局域网发现请求类型无效" }
        val environment = body.getString("environment")
        // Broadcasts from another environment return null before any shopId check, so they never
        // throw.
        if (environment != localEnvironment) return null
        val shopId = requireValidShopId(body)
        // 店铺不一致且未携带 SN 的广播直接忽略
        if ((expectedShopId > 0 && shopId != expectedShopId) && body.getString("sn").isNullOrBlank()) return null
        return parseDiscovery(body)
    }

    fun encodeSyncMessage(message: SyncMessage): String =
        LanSha256Integrity.protect(JSONObject(true).apply {
            put("fromSn", message.fromSn)
            put("shopId", message.shopId)
            put("environment", CoreSyncEnvironment.requireValid(message.environment))
            // toSn is omitted when null, and decodeSyncMessage then reads it back as null.
            message.toSn?.let { put("toSn", it) }
            put("payload", JSONObject(true).apply {
                val payload = message.payload
                put("type", payload.type.name)
                put("body", payload.body)
                put("timestamp", payload.timestamp)
            })
            put("businessProtocolVersion", message.businessProtocolVersion)
            put("masterDataVersion", message.masterDataVersion)
            put("businessHmacKeyId", message.businessHmacKeyId)
            put("businessHmac", message.businessHmac)
        }, "sync_message")

    /** The sync message as one UTF-8 JSON line body (without the newline). */
    fun encodeSyncMessageBytes(message: SyncMessage): ByteArray =
        encodeSyncMessage(message).toByteArray(Charsets.UTF_8)

    /**
     * Only integrity and shopId/environment validity are enforced. An unknown payload type falls
     * back to DATA. Missing strings become empty and missing numbers become 0.
     */
    fun decodeSyncMessage(raw: String): SyncMessage {
        val body = LanSha256Integrity.verify(raw, "sync_message")
        val payload = body.getJSONObject("payload")
        return SyncMessage(
            fromSn = body.getString("fromSn").orEmpty(),
            shopId = requireValidShopId(body),
            environment = CoreSyncEnvironment.requireValid(
                body.getString("environment")
            ),
            toSn = body.getString("toSn"),
            payload = SyncPayload(
                type = payload.getString("type")
                    ?.let { name -> SyncPayloadType.entries.find { it.name == name } }
                    ?: SyncPayloadType.DATA,
                body = payload.getString("body").orEmpty(),
                timestamp = payload.getLongValue("timestamp")
            ),
            businessProtocolVersion = body.getIntValue("businessProtocolVersion"),
            masterDataVersion = body.getLongValue("masterDataVersion"),
            businessHmacKeyId = body.getString("businessHmacKeyId").orEmpty(),
            businessHmac = body.getString("businessHmac").orEmpty()
        )
    }

    internal fun parseDiscovery(body: JSONObject): LanDiscoveryRequest {
        val sn = body.getString("sn").orEmpty()
        val shopId = requireValidShopId(body)
        val environment = CoreSyncEnvironment.requireValid(
            body.getString("environment")
        )
        val requester = parsePeerObject(
            body.getJSONObject("requester") ?: error("局域网发现请求缺少设备资料")
        )
        // The signed envelope fields must equal the embedded requester profile, so the profile
        // cannot claim a different SN, shop or environment.
        require(
            requester.profile.sn == sn &&
                requester.profile.shopId == shopId &&
                requester.profile.environment == environment
        ) { "局域网发现请求资料与信封身份不一致" }
        return LanDiscoveryRequest(
            sn = sn,
            shopId = shopId,
            requester = requester,
            credentialProbe = body.getString("credentialProbe")
        )
    }

    /**
     * getLongValue yields 0 for a missing key, so absent, zero and negative shopIds are all
     * rejected.
     */
    private fun requireValidShopId(body: JSONObject): Long =
        body.getLongValue("shopId").takeIf { it > 0 }
            ?: throw IllegalArgumentException("局域网消息缺少有效 shopId")

    private fun parsePeerObject(peerJson: JSONObject): SyncPeer {
        val profileJson = peerJson.getJSONObject("profile")
        val locationJson = peerJson.getJSONObject("location")
        // Unknown or missing device type names default to SUB_DEVICE.
        val deviceType = profileJson.getString("deviceType")
            ?.let { name -> SyncDeviceType.entries.find { it.name == name } }
            ?: SyncDeviceType.SUB_DEVICE
        // Responsibilities are passed on as one comma-joined string, or null when the array is
        // absent.
        val rawResp = profileJson.getJSONArray("kdsWorkResponsibilities")
            ?.joinToString(",") { it.toString() }
        // Keeps only entries whose text parses as a Long, stored as strings. Example: [12, "x",
        // "34"] gives {"12", "34"}.
        val rawBound = profileJson.getJSONArray("kdsBoundStallIds")
            ?.let { arr -> (0 until arr.size).mapNotNull {
                arr[it].toString().takeIf { id -> id.toLongOrNull() != null } } }?.toSet()
        val sn = profileJson.getString("sn").orEmpty()
        require(sn.isNotBlank()) { "发现设备缺少 SN" }
        val profile = SyncDeviceProfile(
            sn = sn,
            shopId = requireValidShopId(profileJson),
            environment = CoreSyncEnvironment.requireValid(
                profileJson.getString("environment")
            ),
            displayName = profileJson.getString("displayName").orEmpty(),
            isHost = profileJson["isHost"] as? Boolean,
            deviceType = deviceType,
            // 仅 SUB_DEVICE 类型解析 KDS 工作职责，其余类型置空。
            kdsWorkResponsibilities = if (deviceType == SyncDeviceType.SUB_DEVICE) {
                KdsWorkResponsibility.parse(rawResp)
            } else {
                emptySet()
            },
            kdsBoundStallIds = rawBound ?: emptySet(),
            appVersion = profileJson.getString("appVersion").orEmpty(),
            capabilities = profileJson.getJSONArray("capabilities")?.let { arr ->
                (0 until arr.size).mapNotNull { i ->
                    val name = arr[i]?.toString().orEmpty()
                    // Capability names with no matching enum entry are dropped silently.
                    SyncDeviceCapability.entries.find { it.name == name }
                }.toSet()
            } ?: emptySet(),
            masterSinceMillis = profileJson.getLongValue("masterSinceMillis"),
            businessReady = if (profileJson.containsKey("businessReady")) {
                profileJson.getBooleanValue("businessReady")
            } else {
                true
            },
            businessProtocolVersion = profileJson.getIntValue("businessProtocolVersion"),
            masterDataVersion = profileJson.getLongValue("masterDataVersion"),
            businessHmacKeyId = profileJson.getString("businessHmacKeyId").orEmpty()
        )
        // The port stays nullable here; connect rejects a null port when dialling.
        val location = SyncDeviceLocation(
            address = locationJson.getString("address").orEmpty(),
            channel = locationJson.getString("channel").orEmpty(),
            port = locationJson.getInteger("port"),
            extras = locationJson.getJSONObject("extras")
                ?.mapValues { it.value.toString() }
                ?: emptyMap()
        )
        return SyncPeer(profile, location)
    }

    /** 按单调时钟计算订单变更剩余的等待毫秒数，不小于 0。 */
    fun remainingOrderMutationMillis(startedAtNanos: Long): Long {
        val consumedNanos = System.nanoTime() - startedAtNanos
        // A negative elapsed time is clamped to 0, so the result never exceeds 15 000. Example:
        // started 4.2 s ago gives 15 000 − 4 200 = 10 800; after 15 s or more it returns 0.
        val consumedMillis = (if (consumedNanos < 0) 0L else consumedNanos) / 1_000_000L
        return (15_000L - consumedMillis).coerceAtLeast(0L)
    }

    /** 根据持久化的主设备状态与同一同步范围内发现的对端，决定本机角色。 */
    fun resolve(request: SyncAutoInitRequest, discoveredPeers: List<SyncPeer>): SyncRoleDecision {
        val sn = request.sn
        val shopId = request.shopId
        val deviceType = request.deviceType
        val localProfile = SyncDeviceProfile(
            sn = sn,
            shopId = shopId,
            displayName = request.displayName,
            deviceType = deviceType,
            kdsWorkResponsibilities = request.kdsWorkResponsibilities,
            kdsBoundStallIds = request.kdsBoundStallIds,
            capabilities = request.capabilities,
            businessProtocolVersion = request.businessProtocolVersion,
            businessHmacKeyId = request.businessHmacKeyId,
            appVersion = request.appVersion,
            environment = request.environment
        )
        // Only peers that pass both XLog checks are used for the master choice and returned in the
        // decision.
        val scopedPeers = discoveredPeers.filter {
            XLog.canReceiveBusinessMessages(it.profile) && XLog.isSameSyncScope(localProfile, it.profile)
        }
        // A channel master must claim isHost explicitly; a null isHost does not count. Among
        // several, the comparator's maximum wins.
        val channelMaster = scopedPeers
            .filter { canServeAsMaster(it.profile.deviceType) && it.profile.isHost == true }
            .maxWithOrNull(MASTER_PEER_COMPARATOR)
        // Persisted state counts only when it belongs to this exact environment, shop and SN and
        // has a positive masterSinceMillis. The local device type must also be able to serve as
        // master.
        val persistedMasterProfile = request.persistedMasterState
            ?.takeIf {
                it.environment == request.environment &&
                    it.shopId == shopId &&
                    it.sn == sn &&
                    it.masterSinceMillis > 0L &&
                    canServeAsMaster(deviceType)
            }
            ?.let { localProfile.copy(isHost = true, masterSinceMillis = it.masterSinceMillis) }
        // Ties keep the local master. Example: equal data versions with persisted since 1000 and
        // peer since 2000 compare above 0, so the persisted master stays.
        val keepPersistedMaster = persistedMasterProfile != null &&
            (channelMaster == null ||
                MASTER_PROFILE_COMPARATOR.compare(persistedMasterProfile, channelMaster.profile) >= 0)
        val decision = when {
            // Checked first, so an AD_DISPLAY device is never host, even with valid persisted
            // master state.
            deviceType == SyncDeviceType.AD_DISPLAY -> SyncRoleDecision(
                localProfile.copy(isHost = false),
                scopedPeers,
                null,
                request.channelType,
                SyncRoleDecisionReason.INDEPENDENT_AD_DISPLAY,
                true,
                false
            )
            keepPersistedMaster -> SyncRoleDecision(
                checkNotNull(persistedMasterProfile),
                scopedPeers,
                null,
                request.channelType,
                SyncRoleDecisionReason.PERSISTED_LOCAL_MASTER,
                true,
                false
            )
            // A follower clears masterSinceMillis so it no longer carries a master claim.
            channelMaster != null -> SyncRoleDecision(
                localProfile.copy(isHost = false, masterSinceMillis = 0L),
                scopedPeers,
                channelMaster,
                request.channelType,
                SyncRoleDecisionReason.MASTER_FOUND_IN_CHANNEL,
                true,
                false
            )
            else -> SyncRoleDecision(
                localProfile.copy(isHost = false, masterSinceMillis = 0L),
                scopedPeers,
                null,
                request.channelType,
                SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS,
                false,
                false
            )
        }
        // Logged after the decision so the line shows the final isHost and reason.
        CoreLogger.i(
            "SyncRoleResolver",
            "resolve isHost sn=$sn, shopId=$shopId, channel=${request.channelType}, deviceType=$deviceType, " +
                "isHost=${decision.localProfile.isHost}, reason=${decision.reason}"
        )
        return decision
    }
}
