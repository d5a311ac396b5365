/*
 * Collects unrelated top-level helpers. The first is a recursive encoder that writes a sorted list
 * of byte strings into an okio Buffer as a trie of 32-bit ints. The rest are a range check, a
 * close helper, org.json decoders for device heartbeat and acknowledgement bodies, and download
 * checks that push warning, error or completion snapshots through MessageSnapshotTaker. The trie
 * encoder writes each child node into its own Buffer and appends it after the parent, so child
 * offsets, counted in ints, are known before the child is built. The three inspect functions
 * return true only after inflowing a snapshot, so a caller can stop at the first one that fires.
 */
@file:JvmName("AppCloseableKt")

package kotlin.io

import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.Continuation
import android.content.Context
import android.util.SparseArray


import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatPayload
import com.liulishuo.filedownloader.download.DownloadLaunchRunnable
import com.liulishuo.filedownloader.exception.PathConflictException
import com.liulishuo.filedownloader.message.LargeMessageSnapshot
import com.liulishuo.filedownloader.message.MessageSnapshotTaker
import com.liulishuo.filedownloader.message.SmallMessageSnapshot
import com.liulishuo.filedownloader.model.FileDownloadModel

import java.io.Closeable
import java.io.File
import java.util.Locale



import okhttp3.internal.cache.CacheStrategy
import okhttp3.internal.http.StatusLine

import okio.Buffer
import okio.ByteString

import org.json.JSONObject
/**
 * Writes the node covering byteStrings[fromIndex, toIndex) at byte position byteStringOffset. It
 * relies on the range being sorted, so entries with equal bytes at this offset sit next to each
 * other. nodeOffset is the int position that node's first int will take in the final encoding. In
 * a value slot, a negative int is a negated child offset and a non-negative int is an entry from
 * indexes.
 */
fun buildTrieRecursive(
    nodeOffset: Long,
    node: Buffer,
    byteStringOffset: Int,
    byteStrings: List<ByteString>,
    fromIndex: Int,
    toIndex: Int,
    indexes: List<Int>
) {
    // An empty range has no node to write, so callers pass only non-empty runs.
    require(fromIndex < toIndex)

    for (i in fromIndex until toIndex) {
        val byteString = byteStrings[i]
        // Every entry must reach at least this offset, because shorter entries are consumed by an
        // ancestor node.
        require(byteString.size >= byteStringOffset)
    }

    var from = byteStrings[fromIndex]
    val to = byteStrings[toIndex - 1]

    // -1 marks that no entry ends at this node.
    var prefixIndex = -1
    var startIndex = fromIndex

    // An entry that ends exactly at this offset becomes the node's prefix value.
    if (byteStringOffset == from.size) {
        prefixIndex = indexes[startIndex]
        // Sorting puts the entry that ends here first, and it is dropped before the byte
        // comparisons, which would otherwise read past its end.
        startIndex++
        from = byteStrings[startIndex]
    }

    // Because the range is sorted, if the first and last entries agree at this byte, every entry
    // between them agrees too.
    if (from[byteStringOffset] != to[byteStringOffset]) {
        // The entries differ at this byte, so this is a select node.

        var selectChoiceCount = 1
        // Counts runs of distinct bytes; for example, bytes a, a, b, c give 3 choices.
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
            // Masking with 0xff stores the byte unsigned, so 0x80 is written as 128 rather than
            // -128.
            val byte = byteStrings[i][byteStringOffset]
            if (i == startIndex || byte != byteStrings[i - 1][byteStringOffset]) {
                node.writeInt(byte.toInt() and 0xff)
            }
        }

        // Write the select node's values or child offsets, one per run of equal bytes.
        val trieBytes = Buffer()
        // Each pass covers one run of entries that share rangeByte, and rangeEnd stays toIndex for
        // the last run.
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
            // A run gets an inline value only when it has one entry that ends right after this
            // byte; otherwise a child node holds the remaining bytes or the several entries.
            if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == byteStrings[rangeStart].size) {
                // A single entry ends on this byte: store its index directly.
                node.writeInt(indexes[rangeStart])
            } else {
                // The child offset is childNodesOffset plus the ints already in trieBytes,
                // negated. Example: with nodeOffset 0, an empty node and 3 choices,
                // childNodesOffset is 0+0+2+6 = 8. If the first child takes 10 ints, the second is
                // written as -18.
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

        // Children are appended only after every slot of this node is written, which is the layout
        // the offsets assume.
        node.writeAll(trieBytes)
        return
    }

    // All entries share this byte: write a scan node for their common prefix.
    val suffixLimit = minOf(from.size, to.size)
    // Extends the shared prefix while the first and last entries agree; for abc and abd at offset
    // 0, start stops at 2.
    var start = byteStringOffset
    while (start < suffixLimit && from[start] == to[start]) {
        start++
    }

    // The byte count is stored negated so a reader can tell a scan node from a select node, whose
    // first int is a positive choice count; for abc and abd this is -2.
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

    // With one entry left, the prefix must run to its end, because a further byte would need
    // another node; check throws IllegalStateException otherwise.
    if (startIndex + 1 == toIndex) {
        // A single entry remains; it must end right after the prefix.
        check(start == byteStrings[startIndex].size)
        node.writeInt(indexes[startIndex])
    } else {
        // Write the offset of the child node and append it.
        val trieBytes = Buffer()
        // trieBytes is still empty here, so this writes -childNodesOffset.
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

/**
 * Throws IndexOutOfBoundsException when the range leaves [0, size] and IllegalArgumentException
 * when it is reversed. fromIndex == toIndex passes as an empty range, while (2, 5, 4) fails the
 * bounds check.
 */
internal fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

/**
 * A null receiver does nothing. With no cause, an exception from close propagates; with a cause,
 * it is attached to cause as suppressed and swallowed, so the earlier failure is not hidden.
 */
fun Closeable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> {}
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
}

/**
 * getString throws JSONException when heartbeatId, sn or deviceType is missing, and valueOf throws
 * IllegalArgumentException for an unknown device type name.
 */
fun decode(rawBody: String): DeviceHeartbeatPayload {
    val root = JSONObject(rawBody)
    val heartbeatId = root.getString("heartbeatId")
    val sn = root.getString("sn")
    // A missing or non-positive shopId, such as 0 or -3, is rejected.
    val shopId = root.optLong("shopId", 0L).takeIf { it > 0L }
        ?: throw IllegalArgumentException("心跳缺少有效 shopId")
    // isHost must be a JSON boolean: a string such as "true" fails the cast, and a missing key
    // makes get throw.
    val host = root.get("isHost") as? Boolean
        ?: throw IllegalArgumentException("心跳缺少有效 isHost")
    val deviceType = SyncDeviceType.valueOf(root.getString("deviceType"))
    val roleRevision = root.optLong("roleRevision", 0L)
    // A missing or non-positive backendDeviceId becomes null rather than an error. The next line
    // likewise turns an absent or negative remainingMemory into null but keeps 0.
    val backendDeviceId = root.optLong("backendDeviceId", 0L).takeIf { it > 0L }
    val remainingMemoryBytes = root.optLong("remainingMemory", -1L).takeIf { it >= 0L }
    val processStartedAtMillis = root.optLong("processStartedAtMillis", 0L)
    val sentAtMillis = root.optLong("sentAtMillis", 0L)
    // A missing list gives null, which differs from an empty set for a list with no entries. At
    // most 512 entries are allowed, none may be blank, and duplicates collapse in the set.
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

/**
 * Only heartbeatId is required. isNull is true for both a missing key and JSON null, so
 * replicaSnapshotRequired ends up null, a kept boolean, or an exception for any other type. Blank
 * strings and the text null from optString count as absent.
 */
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
 * The identity check lets two nulls, or the same instance, match without calling equals; a null
 * receiver against a non-null argument gives false.
 */
fun Any?.equal(other: Any?): Boolean = this === other || (this != null && this == other)

/**
 * Returns false without emitting anything when either path is null or no other live task uses
 * tempPath. Otherwise it inflows an error snapshot and returns true.
 */
fun inspectAndInflowConflictPath(
    downloadId: Int, sofar: Long, tempPath: String?,
    targetPath: String?, strategy: CacheStrategy
): Boolean {
    if (targetPath == null || tempPath == null) return false
    val pool = strategy.cacheResponse as StatusLine
    val conflictId = synchronized(pool) {
        // The scan runs inside synchronized(pool). The first alive runnable with a different model
        // id and the same tempFilePath supplies the id. Null slots and dead runnables are skipped,
        // and no match yields 0.
        val runnables = pool.protocol as SparseArray<*>
        (0 until runnables.size()).firstNotNullOfOrNull { index ->
            (runnables.valueAt(index) as DownloadLaunchRunnable?)?.takeIf(DownloadLaunchRunnable::isAlive)
                ?.takeIf { it.model.id != downloadId && tempPath == it.model.tempFilePath }
                ?.model?.id
        } ?: 0
    }
    if (conflictId == 0) return false

    // A sofar above Int.MAX_VALUE needs the large snapshot's Long field; otherwise it fits the
    // small snapshot's Int. Both carry a PathConflictException naming the other task, the temp
    // path and the target path.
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

/**
 * Only when strategy reports the model as downloading does this emit a warning snapshot and return
 * true. The large form is chosen by total alone, and callbackFromThreadPool selects the
 * FlowDirectly variant.
 */
fun inspectAndInflowDownloading(id: Int, model: FileDownloadModel, strategy: CacheStrategy, callbackFromThreadPool: Boolean): Boolean {
    if (strategy.isDownloading(model)) {
        val soFar = model.soFar.get()
        val contentLength = model.total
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

/**
 * Reports an existing target file as already completed, using its length as the size.
 * forceReDownload or a null path returns false without checking. A 3 GB file exceeds Int.MAX_VALUE
 * and takes the Large snapshot.
 */
fun inspectAndInflowDownloaded(id: Int, targetPath: String?, forceReDownload: Boolean, callbackFromThreadPool: Boolean): Boolean {
    if (forceReDownload || targetPath == null) return false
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

// Application context.
lateinit var APP_CONTEXT: Context

/**
 * Creates the coroutine unintercepted, then wraps it with the interceptor from completion's
 * context, and resumes it with Unit in cancellable mode.
 */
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
