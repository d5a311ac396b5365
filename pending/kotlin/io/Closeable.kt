@file:JvmName("AppCloseableKt")

package kotlin.io

import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.SparseArray

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material.ripple.RippleHostMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.startup.StartupException

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject as FastJsonObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.sysapi.SysApiPowerHelper
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.realdata.BackendPushIdentity
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatPayload
import com.liulishuo.filedownloader.download.DownloadLaunchRunnable
import com.liulishuo.filedownloader.exception.PathConflictException
import com.liulishuo.filedownloader.message.LargeMessageSnapshot
import com.liulishuo.filedownloader.message.MessageSnapshotTaker
import com.liulishuo.filedownloader.message.SmallMessageSnapshot
import com.liulishuo.filedownloader.model.FileDownloadModel
import com.printer.sdk.utils.XLog

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeoutException

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

import kotlinx.coroutines.internal.resumeCancellableWith

import okhttp3.internal.cache.CacheStrategy
import okhttp3.internal.http.StatusLine

import okio.Buffer
import okio.ByteString

import org.json.JSONObject

// Application context.
lateinit var APP_CONTEXT: Context

// Invoked after CDS screen assignments have been written.
@Volatile
@JvmField
var persist: ((CoreRoomDatabase, ShopDataScopeToken, DiningQueueChange) -> Unit)? = null

@Composable
fun PosTopBarDateClock(
    compact: Boolean,
    backgroundArgb: Int,
    dateText: @Composable () -> String?
) {
    // A null date is shown as "--".
    val date = dateText() ?: "--"
    val label = "${stringResource(R.string.core_business_day)} $date"
    val dateTextSize = with(LocalDensity.current) { ssp(26).toPx() }
    val modifier = Modifier.height(sdpAtLeast(if (compact) 24f else 48f, 64))
    AndroidView(
        factory = remember(backgroundArgb, dateTextSize) {
            posTopBarBusinessDateFactory(backgroundArgb, dateTextSize)
        },
        modifier = modifier,
        update = remember(label, dateTextSize, backgroundArgb) {
            posPageScaffoldUpdate(dateTextSize, backgroundArgb, label)
        }
    )
}

fun buildTrieRecursive(
    nodeOffset: Long,
    node: Buffer,
    byteStringOffset: Int,
    byteStrings: List<ByteString>,
    fromIndex: Int,
    toIndex: Int,
    indexes: List<Int>
) {
    require(fromIndex < toIndex)

    for (i in fromIndex until toIndex) {
        val byteString = byteStrings[i]
        // Every entry in the range must be at least as long as the current offset, or indexing at
        // byteStringOffset would fail.
        require(byteString.size >= byteStringOffset)
    }

    var from = byteStrings[fromIndex]
    val to = byteStrings[toIndex - 1]

    var prefixIndex = -1
    var startIndex = fromIndex

    // An entry that ends exactly at this offset becomes the node's prefix value.
    if (byteStringOffset == from.size) {
        prefixIndex = indexes[startIndex]
        startIndex++
        from = byteStrings[startIndex]
    }

    // Entries must be sorted, so comparing only the first and last entry at this byte shows
    // whether every entry in the range shares it.
    if (from[byteStringOffset] != to[byteStringOffset]) {
        // The entries differ at this byte, so this is a select node.

        var selectChoiceCount = 1
        for (i in startIndex + 1 until toIndex) {
            if (byteStrings[i - 1][byteStringOffset] != byteStrings[i][byteStringOffset]) {
                selectChoiceCount++
            }
        }

        // Child nodes follow this node: choice count, prefix index, then one byte and one offset per choice.
        val childNodesOffset = nodeOffset + node.size / 4 + 2 + selectChoiceCount * 2

        // Write the select node's metadata.
        node.writeInt(selectChoiceCount)
        node.writeInt(prefixIndex)

        // Write the select node's sorted bytes.
        for (i in startIndex until toIndex) {
            val byte = byteStrings[i][byteStringOffset]
            if (i == startIndex || byte != byteStrings[i - 1][byteStringOffset]) {
                node.writeInt(byte.toInt() and 0xff)
            }
        }

        // Write the select node's values or child offsets, one per run of equal bytes.
        val trieBytes = Buffer()
        var rangeStart = startIndex
        while (rangeStart < toIndex) {
            val rangeByte = byteStrings[rangeStart][byteStringOffset]
            var rangeEnd = toIndex
            for (i in rangeStart + 1 until toIndex) {
                if (rangeByte != byteStrings[i][byteStringOffset]) {
                    rangeEnd = i
                    break
                }
            }
            // Only a run of exactly one entry that ends on this byte is stored inline; anything
            // longer needs a child node.
            if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == byteStrings[rangeStart].size) {
                // A single entry ends on this byte: store its index directly.
                node.writeInt(indexes[rangeStart])
            } else {
                // Child offsets are stored negated so a reader can tell them apart from entry
                // indexes, which are written as they are.
                node.writeInt((childNodesOffset + trieBytes.size / 4).toInt() * -1)
                buildTrieRecursive(
                    childNodesOffset,
                    trieBytes,
                    byteStringOffset + 1,
                    byteStrings,
                    rangeStart,
                    rangeEnd,
                    indexes
                )
            }
            rangeStart = rangeEnd
        }

        node.writeAll(trieBytes)
        return
    }

    // All entries share this byte: write a scan node for their common prefix.
    val suffixLimit = minOf(from.size, to.size)
    var start = byteStringOffset
    while (start < suffixLimit && from[start] == to[start]) {
        start++
    }

    // A scan node's byte count is stored negated, while a select node stores a positive choice
    // count, so the first int tells the node kinds apart.
    val absolutePrefixIndex = -1 * (start - byteStringOffset)

    // Child nodes follow this node: byte count, prefix index, the scanned bytes and one value or offset.
    val childNodesOffset = nodeOffset + node.size / 4 + 2 + (start - byteStringOffset) + 1

    // Write the scan node's metadata.
    node.writeInt(absolutePrefixIndex)
    node.writeInt(prefixIndex)

    // Write the scan node's matching prefix.
    for (i in byteStringOffset until start) {
        val byte = from[i]
        node.writeInt(byte.toInt() and 0xff)
    }

    if (startIndex + 1 == toIndex) {
        // A single entry remains; it must end right after the prefix.
        check(start == byteStrings[startIndex].size)
        node.writeInt(indexes[startIndex])
    } else {
        // Write the offset of the child node and append it.
        val trieBytes = Buffer()
        // trieBytes is still empty here, so this offset is exactly childNodesOffset.
        node.writeInt((childNodesOffset + trieBytes.size / 4).toInt() * -1)
        buildTrieRecursive(
            childNodesOffset,
            trieBytes,
            start,
            byteStrings,
            startIndex,
            toIndex,
            indexes
        )
        node.writeAll(trieBytes)
    }
}

internal fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

fun Closeable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> {}
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            // The close failure is attached to the original cause, so it never hides that cause.
            // With no cause, a close failure propagates.
            cause.addSuppressed(closeException)
        }
}

fun closeProcessStreams(process: Process?) {
    if (process == null) return
    // Each stream is closed separately, so a failure closing one still lets the others close.
    try {
        process.outputStream.close()
    } catch (_: Exception) {
    }
    try {
        process.inputStream.close()
    } catch (_: Exception) {
    }
    try {
        process.errorStream.close()
    } catch (_: Exception) {
    }
}

fun completedMasterDataRequestReason(
    message: BusinessMessage,
    localSn: String,
    expectedShopId: Long?,
    minVersion: Long,
    becameHost: Boolean?,
    currentHostSn: String?,
    currentHostAcked: (String) -> Boolean
): String? {
    val requester = localSn
    // Only this device's own master data request, for a positive matching shop at or above
    // minVersion, can be reported as completed.
    if (
        message.type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        requester.isBlank() || message.sourceSn != requester ||
        expectedShopId == null || expectedShopId <= 0L ||
        message.shopId != expectedShopId ||
        message.masterDataVersion < minVersion
    ) return null
    // A true becameHost wins even if a host is known. A null becameHost means the outcome is
    // unknown, so no reason is given.
    if (becameHost == true) return "requester_became_master"
    if (becameHost != false) return null
    return currentHostSn
        ?.takeIf { it.isNotBlank() && it != requester && currentHostAcked(it) }
        ?.let { "current_master_acknowledged peer=$it" }
}

@Composable
fun contentPadding(): PaddingValues {
    val horizontal = sdp(24f)
    val vertical = sdp(8f)
    return PaddingValues(
        start = horizontal,
        end = horizontal,
        top = vertical,
        bottom = vertical
    )
}

fun decode(rawBody: String): DeviceHeartbeatPayload {
    val root = JSONObject(rawBody)
    val heartbeatId = root.getString("heartbeatId")
    val sn = root.getString("sn")
    // A missing, zero or negative shopId is rejected, not defaulted.
    val shopId = root.optLong("shopId", 0L).takeIf { it > 0L }
        ?: throw IllegalArgumentException("心跳缺少有效 shopId")
    // isHost must be a JSON boolean. A string such as "true" fails the cast and is rejected.
    val host = root.get("isHost") as? Boolean
        ?: throw IllegalArgumentException("心跳缺少有效 isHost")
    val deviceType = SyncDeviceType.valueOf(root.getString("deviceType"))
    val roleRevision = root.optLong("roleRevision", 0L)
    val backendDeviceId = root.optLong("backendDeviceId", 0L).takeIf { it > 0L }
    // A missing or negative remainingMemory becomes null rather than a byte count.
    val remainingMemoryBytes = root.optLong("remainingMemory", -1L).takeIf { it >= 0L }
    val processStartedAtMillis = root.optLong("processStartedAtMillis", 0L)
    val sentAtMillis = root.optLong("sentAtMillis", 0L)
    // A missing key gives null, which differs from an empty array (an empty set). Duplicates
    // collapse in the set, and more than 512 entries or any blank entry is rejected.
    val authoritativeOnlineSns = if (root.has("authoritativeOnlineSns")) {
        val values = root.getJSONArray("authoritativeOnlineSns")
        require(values.length() <= 512) { "主机在线快照节点数超过上限" }
        buildSet {
            for (index in 0 until values.length()) {
                val value = values.getString(index)
                require(value.isNotBlank()) { "主机在线快照包含空节点" }
                add(value)
            }
        }
    } else {
        null
    }
    return DeviceHeartbeatPayload(
        heartbeatId = heartbeatId,
        sn = sn,
        shopId = shopId,
        host = host,
        deviceType = deviceType,
        roleRevision = roleRevision,
        backendDeviceId = backendDeviceId,
        remainingMemoryBytes = remainingMemoryBytes,
        processStartedAtMillis = processStartedAtMillis,
        sentAtMillis = sentAtMillis,
        authoritativeOnlineSns = authoritativeOnlineSns,
        deviceDirectoryRevision = root.optString("deviceDirectoryRevision")
            .takeIf { it.isNotBlank() && it != "null" },
        replicaSnapshotSession = root.optString("replicaSnapshotSession")
            .takeIf { it.isNotBlank() && it != "null" }
    )
}

fun decodeAck(rawBody: String): DeviceHeartbeatAckPayload {
    val root = JSONObject(rawBody)
    return DeviceHeartbeatAckPayload(
        heartbeatId = root.getString("heartbeatId"),
        acknowledgedAtMillis = root.optLong("acknowledgedAtMillis", 0L),
        replicaSnapshotRequired = if (root.isNull("replicaSnapshotRequired")) {
            null
        } else {
            root.get("replicaSnapshotRequired") as? Boolean
                ?: throw IllegalArgumentException("副本恢复标志必须为布尔值")
        },
        replicaSnapshotSession = root.optString("replicaSnapshotSession")
            .takeIf { it.isNotBlank() && it != "null" }
    )
}

/**
 * Tables that match no rule form their own domain under their own name.
 */
fun domain(table: String): String = when {
    table.startsWith("goods_") || table.startsWith("ass_") -> "goods"
    table.startsWith("shop_") || table == "pay_channel" || table == "mem_recharge_setting" -> "shop"
    table.startsWith("desk_") -> "desk"
    table.startsWith("ad_") -> "advertisement"
    table == "core_key_value" -> "cache"
    else -> table
}

/**
 * Two nulls are equal through the identity check, and equals is called only on a non-null
 * receiver.
 */
fun Any?.equal(other: Any?): Boolean = this === other || (this != null && this == other)

fun executeRebootCommand(label: String, command: Array<String>): Boolean {
    var process: Process? = null
    val result: SysApiPowerHelper.PowerCommandResult = try {
        // The command array is cloned, so the caller's array is never handed to the process.
        process = Runtime.getRuntime().exec(command.clone())
        // A process that does not exit within the wait is reported as timed out with exit code -1.
        if (!waitForProcessExit(process)) {
            SysApiPowerHelper.PowerCommandResult(
                completed = false,
                timedOut = true,
                interrupted = false,
                exitCode = -1,
                errorText = "timeout"
            )
        } else {
            val exitCode = process.exitValue()
            SysApiPowerHelper.PowerCommandResult(
                completed = true,
                timedOut = false,
                interrupted = false,
                exitCode = exitCode,
                errorText = readProcessText(process)
            )
        }
    } catch (_: InterruptedException) {
        // Restores the interrupt flag that Thread.sleep cleared while waiting.
        Thread.currentThread().interrupt()
        SysApiPowerHelper.PowerCommandResult(
            completed = false,
            timedOut = false,
            interrupted = true,
            exitCode = -1,
            errorText = "interrupted"
        )
    } catch (exception: Exception) {
        SysApiPowerHelper.PowerCommandResult(
            completed = false,
            timedOut = false,
            interrupted = false,
            exitCode = -1,
            errorText = exception.message
        )
    } finally {
        // Streams are closed and the process destroyed on every path, including success.
        closeProcessStreams(process)
        try {
            process?.destroy()
        } catch (_: Exception) {
        }
    }
    if (
        result.completed &&
        (
            result.exitCode == 0 ||
                "Done".equals(result.errorText?.trim(), ignoreCase = true)
            )
    ) {
        Log.i("SysApiPowerHelper", "使用 $label reboot 重启设备")
        return true
    }
    when {
        result.timedOut -> {
            Log.w("SysApiPowerHelper", "$label reboot 超时，已终止命令进程")
            // A timeout is the only failure that throws; other failures return false after
            // logging.
            throw StartupException(
                "reboot-command",
                TimeoutException("$label reboot timed out")
            )
        }
        result.interrupted -> {
            Log.w("SysApiPowerHelper", "$label reboot 被中断")
            SysApiManager.throwIfExecutionCancelled(null)
        }
        else -> Log.w(
            "SysApiPowerHelper",
            "$label reboot 失败 exitCode=${result.exitCode} error=${result.errorText}"
        )
    }
    return false
}

fun FastJsonObject.fromOAuth(hardwareSn: String): CoreDeviceActivationReceipt {
    // Ids are read through toString, so both numbers and numeric strings are accepted, but only
    // positive values are kept.
    fun positiveId(key: String): Long =
        get(key)?.toString()?.toLongOrNull()?.takeIf { it > 0L }
            ?: error("DEVICE_ACTIVATION_ID_INVALID key=$key")

    // active must be the boolean true, and any "error" key rejects the reply even when active is
    // set.
    require(get("active") == true && !containsKey("error")) { "DEVICE_ACTIVATION_NOT_ACTIVE" }
    val accessToken = (get("access_token") as? String)?.takeIf(String::isNotBlank)
        ?: error("DEVICE_ACTIVATION_TOKEN_MISSING")
    val boundSn = (get("username") as? String)?.takeIf(String::isNotBlank)
        ?: error("DEVICE_ACTIVATION_SN_MISSING")
    // The account name in the reply must equal this device's hardware serial, and a blank serial
    // never matches.
    require(hardwareSn.isNotBlank() && boundSn == hardwareSn) { "DEVICE_ACTIVATION_SN_MISMATCH" }
    return CoreDeviceActivationReceipt(
        accessToken = accessToken,
        userId = positiveId("user_id"),
        userName = boundSn,
        shopId = positiveId("deptId"),
        expiresInSeconds = get("expires_in")?.toString()?.toLongOrNull()?.takeIf { it > 0L }
    )
}

fun inspectAndInflowConflictPath(
    downloadId: Int, sofar: Long, tempPath: String?,
    targetPath: String?, strategy: CacheStrategy
): Boolean {
    if (targetPath == null || tempPath == null) return false
    val pool = strategy.cacheResponse as StatusLine
    // Holds the pool's lock while scanning the runnables. Id 0 stands for "no conflict", so a task
    // with id 0 is never reported.
    val conflictId = synchronized(pool) {
        val runnables = pool.protocol as SparseArray<*>
        (0 until runnables.size()).firstNotNullOfOrNull { index ->
            (runnables.valueAt(index) as DownloadLaunchRunnable?)?.takeIf(DownloadLaunchRunnable::isAlive)
                ?.takeIf { it.model.id != downloadId && tempPath == it.model.tempFilePath }
                ?.model?.id
        } ?: 0
    }
    if (conflictId == 0) return false

    MessageSnapshotTaker.INSTANCE.inflow(
        if(sofar > Int.MAX_VALUE) LargeMessageSnapshot.ErrorMessageSnapshot(
            downloadId, sofar, PathConflictException(
                String.format(Locale.ENGLISH, "There is an another running task(%d) with the same downloading"
                    + " path(%s), because of they are with the same target-file-path(%s), so if the current task"
                    + " is started, the path of the file is sure to be written by multiple tasks, it is wrong,"
                    + " then you receive this exception to avoid such conflict.",
                    conflictId, tempPath, targetPath))
        ) else SmallMessageSnapshot.ErrorMessageSnapshot(
            downloadId, sofar.toInt(), PathConflictException(
                String.format(Locale.ENGLISH, "There is an another running task(%d) with the same downloading"
                    + " path(%s), because of they are with the same target-file-path(%s), so if the current task"
                    + " is started, the path of the file is sure to be written by multiple tasks, it is wrong,"
                    + " then you receive this exception to avoid such conflict.",
                    conflictId, tempPath, targetPath
                )
            )
        )
    )
    return true
}

fun inspectAndInflowDownloading(id: Int, model: FileDownloadModel, strategy: CacheStrategy, callbackFromThreadPool: Boolean): Boolean {
    if (strategy.isDownloading(model)) {
        val soFar = model.soFar.get()
        val contentLength = model.total
        // The choice of snapshot size depends on total alone, so soFar is narrowed to Int whenever
        // total is.
        MessageSnapshotTaker.INSTANCE.inflow(if (contentLength > Int.MAX_VALUE) {
            if (callbackFromThreadPool) LargeMessageSnapshot.WarnFlowDirectlySnapshot(id, soFar, contentLength)
            else LargeMessageSnapshot.WarnMessageSnapshot(id, soFar, contentLength)
        } else {
            if (callbackFromThreadPool) SmallMessageSnapshot.WarnFlowDirectlySnapshot(id, soFar.toInt(), contentLength.toInt())
            else SmallMessageSnapshot.WarnMessageSnapshot(id, soFar.toInt(), contentLength.toInt())
        })
        return true
    }
    return false
}

fun inspectAndInflowDownloaded(id: Int, targetPath: String?, forceReDownload: Boolean, callbackFromThreadPool: Boolean): Boolean {
    if (forceReDownload || targetPath == null) return false
    // Any existing file at targetPath is reported as completed, using its current length, unless a
    // re-download is forced.
    with(File(targetPath)) { if(exists()) {
        val contentLength = length()
        MessageSnapshotTaker.INSTANCE.inflow(if (contentLength > Int.MAX_VALUE) {
            if (callbackFromThreadPool) LargeMessageSnapshot.CompletedFlowDirectlySnapshot(id, contentLength, true)
            else LargeMessageSnapshot.CompletedSnapshot(id, contentLength, true)
        } else {
            if (callbackFromThreadPool) SmallMessageSnapshot.CompletedFlowDirectlySnapshot(id, contentLength.toInt(), true)
            else SmallMessageSnapshot.CompletedSnapshot(id, contentLength.toInt(), true)
        })
        return true
    } }
    return false
}

fun logSysApiFailure(operation: String, error: Throwable) {
    val summary = "SYSAPI operation=$operation"
    // The platform log gets only the summary, while CoreLogger also receives the full stack trace.
    Log.w("SysApiPowerHelper", summary)
    val stack = StringWriter()
    error.printStackTrace(PrintWriter(stack))
    CoreLogger.network("SysApiPowerHelper", "$summary\n$stack", "", true)
}

/**
 * The device type is stored by enum name, so readers must convert it back with valueOf.
 */
fun Intent.putBackendPushIdentity(identity: BackendPushIdentity) {
    putExtra("extra_identity_device_id", identity.deviceId)
    putExtra("extra_identity_shop_id", identity.shopId)
    putExtra("extra_identity_generation", identity.bindingGeneration)
    putExtra("extra_identity_sn", identity.deviceSn)
    putExtra("extra_identity_type", identity.deviceType.name)
    putExtra("extra_identity_host", identity.host)
}

fun read(db: CoreRoomDatabase, token: ShopDataScopeToken): RippleHostMap {
    // The scope is checked before and after the reads, so data read while the shop scope changed
    // is not returned.
    ShopDataScope.requireUnchanged(token)
    val pickupKey = "pickup_screens:${token.shopId}"
    val diningKey = "dining_queue:${token.shopId}:screens"
    val rows = db.coreKeyValueDao().getByKeys(listOf(pickupKey, diningKey))
        .associateBy { it.key }
    // A missing row gives an empty map. If two screens share an sn, the later one wins.
    val pickup = (rows[pickupKey]?.value?.let { value ->
        JSON.parseArray(value).map { PickupJson.screen(JSON.toJSONString(it)) }
    } ?: emptyList())
        .associateBy { it.sn }
    val indication = (rows[diningKey]?.value?.let { value ->
        JSON.parseArray(value).map { PickupJson.screen(JSON.toJSONString(it)) }
    } ?: emptyList())
        .associateBy { it.sn }
    ShopDataScope.requireUnchanged(token)
    return RippleHostMap(pickup, indication)
}

fun readProcessText(process: Process): String {
    val text = StringBuilder()
    try {
        // Reads stderr after the process has exited and joins its lines with single spaces. Read
        // errors are ignored, and whatever was read before the error is returned.
        BufferedReader(InputStreamReader(process.errorStream))
            .useLines { lines ->
                lines.forEach { line ->
                    if (text.isNotEmpty()) {
                        text.append(' ')
                    }
                    text.append(line)
                }
            }
    } catch (_: Exception) {
    }
    return text.toString()
}

fun request(
    peer: SyncPeer,
    target: SyncPeer,
    candidates: List<*>,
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
        val remainingBudgetNanos = deadlineNanos - System.nanoTime()
        if (remainingBudgetNanos <= 0L) {
            throw SocketTimeoutException("设备连通探测总预算已用尽")
        }
        // Rounds the remaining budget up to whole milliseconds, so 1.5 ms becomes 2 ms. It can
        // never become 0, which a socket treats as waiting with no limit.
        socket.soTimeout = ((remainingBudgetNanos + 1_000_000L - 1L) / 1_000_000L)
            .toInt()
        val input = socket.getInputStream()
            .bufferedReader(Charsets.UTF_8)
        val response = StringBuilder()
        while (true) {
            // The reply is read one char at a time up to the first newline, so nothing past the
            // line is buffered. End of stream before a newline counts as a failure.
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

fun rerouteMasterDataRequest(
    message: BusinessMessage,
    localSn: String,
    expectedShopId: Long,
    minVersion: Long,
    selectedMasterSn: String?
): BusinessMessage? {
    val owner = localSn
    if (
        message.type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        message.sourceSn != owner || owner.isBlank() ||
        message.shopId != expectedShopId ||
        expectedShopId <= 0L ||
        message.masterDataVersion < minVersion ||
        selectedMasterSn.isNullOrBlank() ||
        selectedMasterSn == owner || message.targetSns == setOf(selectedMasterSn)
    ) return null
    return message.copy(
        messageId = UUID.nameUUIDFromBytes(
            "master-data-reroute:${message.messageId}:$selectedMasterSn".toByteArray()
        ).toString(),
        targetSns = setOf(selectedMasterSn)
    )
}

fun <R, T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>) {
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // Report the failure to the completion before rethrowing.
        completion.resumeWith(Result.failure(e))
        throw e
    }
}

fun waitForProcessExit(process: Process): Boolean {
    val deadlineNanos = System.nanoTime() + 2_000_000_000L
    while (true) {
        try {
            // exitValue throws IllegalThreadStateException while the process is still running.
            process.exitValue()
            return true
        } catch (_: IllegalThreadStateException) {
            val remainingNanos = deadlineNanos - System.nanoTime()
            if (remainingNanos <= 0L) {
                return false
            }
            // Polls at most every 25 ms and at least every 1 ms. For example, 10 ms left gives a
            // 10 ms sleep and 300 ms left gives 25 ms.
            Thread.sleep(minOf(25L, maxOf(1L, remainingNanos / 1_000_000L)))
        }
    }
}

fun save(db: CoreRoomDatabase, token: ShopDataScopeToken, purpose: CdsScreenPurpose, changes: List<PickupScreenConfig>) {
    // An empty change list returns before the transaction check and writes nothing.
    if (changes.isEmpty()) return
    // Must run inside a transaction, so the read-modify-write of both rows and the persist hook
    // stay atomic.
    check(db.inTransaction())

    val assignments = read(db, token)
    val mutablePickup = assignments.indicationToHostMap.toMutableMap()
    val mutableIndication = assignments.hostToIndicationMap.toMutableMap()
    val affected = if (purpose == CdsScreenPurpose.PICKUP) mutablePickup else mutableIndication
    val conflict = if (purpose == CdsScreenPurpose.PICKUP) mutableIndication else mutablePickup
    changes.forEach { screen ->
        affected[screen.sn] = screen
        // A screen enabled for one purpose is switched off for the other.
        if (screen.enabled || screen.voice) {
            conflict[screen.sn]?.let {
                conflict[screen.sn] = it.copy(
                    enabled = false,
                    voice = false
                )
            }
        }
    }

    val entities = listOf(
        CoreKeyValueEntity(
            "pickup_screens:${token.shopId}",
            mutablePickup.values.sortedBy { it.sn }.let(JSON::toJSONString)
        ),
        CoreKeyValueEntity(
            "dining_queue:${token.shopId}:screens",
            mutableIndication.values.sortedBy { it.sn }.let(JSON::toJSONString)
        )
    )
    entities.forEach(db.coreKeyValueDao()::insertOrReplace)
    // The hook runs after both rows are written, still inside the caller's transaction.
    persist?.invoke(db, token, DiningQueueChange(entities))
}
