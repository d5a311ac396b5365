/*
 * Handles three-argument callbacks, with classId choosing the branch. Branches 0 to 3 add an
 * import failure to the caller's exception list and log the row as JSON, with scopeId as the shop
 * id. Any other classId takes a received TCP frame from a source. It checks the transport
 * generation, normalizes the body, and picks a dispatcher by prefix or decoded payload type. It
 * then gets or creates that source's executor under the dispatcher's lock and submits the frame,
 * completing with LanTcpFrameResult(1) on every rejection path.
 */
package com.selvero.xyxpos.core.util

import androidx.fragment.app.BackStackRecord
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.core.LanTcpFrameResult
import com.selvero.xyxpos.sync.model.SyncPayloadType
import java.util.ArrayList
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * classId fixes what target must be: an ArrayList<Exception> for 0 to 3, a LanSyncTransport
 * otherwise; a mismatch fails with ClassCastException.
 */
internal class ADManagerUtilSyntheticLambda9(
    private val target: Any?,
    private val scopeId: Long,
    private val classId: Int,
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?, third: Any?) {
        when (classId) {
            0 -> {
                val failures = target as ArrayList<Exception>
                val table = first as String
                val error = third as Exception
                // The failure is recorded before serialization, so it stays in the list even if
                // JSON.toJSONString throws.
                failures.add(error)
                val raw = JSON.toJSONString(second)
                CoreLogger.e("ADManagerUtil", "advertisement row import failed shopId=$scopeId table=$table raw=$raw", error)
            }
            1 -> {
                val failures = target as ArrayList<Exception>
                val table = first as String
                val row = second as Map<*, *>
                val failure = third as Exception
                failures.add(failure)
                val raw = JSON.toJSONString(row)
                CoreLogger.e("MasterDataSyncCodec", "master data catalog import failed shopId=$scopeId table=$table raw=$raw", failure)
            }
            2 -> {
                val failures = target as ArrayList<Exception>
                val table = first as String
                val failure = third as Exception
                failures.add(failure)
                val raw = JSON.toJSONString(second)
                CoreLogger.e("MasterDataSyncCodec", "master data advertisement import failed shopId=$scopeId table=$table raw=$raw", failure)
            }
            3 -> {
                val failures = target as ArrayList<Exception>
                val table = first as String
                val row = second as Map<*, *>
                val failure = third as Exception
                failures.add(failure)
                // WriteMapNullValue keeps null-valued keys in the logged row, which cases 0 to 2
                // omit.
                val raw = JSON.toJSONString(row, SerializerFeature.WriteMapNullValue)
                CoreLogger.e("MasterDataSyncCodec", "master data configuration import failed shopId=$scopeId table=$table raw=$raw", failure)
            }
            else -> {
                val transport = target as LanSyncTransport
                val source = first as String
                val bytes = second as ByteArray
                val complete = third as (LanTcpFrameResult) -> Unit
                // A frame for an inactive generation is completed at once, before its bytes are
                // decoded.
                if (!transport.isGenerationActive(scopeId)) {
                    complete(LanTcpFrameResult(1))
                    return
                }
                // Every "\r" is removed, then one trailing "\n"; "abc\r\n" becomes "abc".
                val body = String(bytes, Charsets.UTF_8).replace("\r", "").removeSuffix("\n")
                val dispatcher: BackStackRecord = if (body.startsWith("pos_presence_v1:")) {
                    transport.tcpPresenceDispatcher
                } else {
                    // A body that fails to decode yields null, which is neither HEARTBEAT nor ACK,
                    // so it goes to tcpReceiveDispatcher.
                    val type = runCatching { LanMessageCodec.decodeSyncMessage(body).payload.type }.getOrNull()
                    if (type != SyncPayloadType.HEARTBEAT && type != SyncPayloadType.ACK) {
                        transport.tcpReceiveDispatcher
                    } else {
                        transport.tcpControlDispatcher
                    }
                }
                // One executor per source; when the table is full an idle executor is evicted, otherwise the frame is rejected.
                val executor: ThreadPoolExecutor? = synchronized(dispatcher) {
                    // A committed dispatcher yields no executor, which leads to the rejection
                    // branch below.
                    if (dispatcher.mCommitted) {
                        return@synchronized null
                    }
                    val executors = dispatcher.mManager as LinkedHashMap<String, ThreadPoolExecutor>
                    // An existing executor for this source is reused even when the table is full.
                    executors[source]?.let { return@synchronized it }
                    if (executors.size >= 32) {
                        // The scan follows insertion order, so the oldest-added idle executor is
                        // evicted first.
                        val idle = executors.entries.firstOrNull {
                            it.value.activeCount == 0 && it.value.queue.isEmpty()
                        } ?: return@synchronized null
                        executors.remove(idle.key)
                        idle.value.shutdown()
                    }
                    // Each source gets 2 threads and 7 queue slots; AbortPolicy makes a further
                    // submission throw RejectedExecutionException, which the try below catches.
                    val created = ThreadPoolExecutor(
                        2, 2, 30L, TimeUnit.SECONDS,
                        ArrayBlockingQueue(7),
                        dispatcher.mOps as ThreadFactory,
                        ThreadPoolExecutor.AbortPolicy(),
                    )
                    // Core threads also exit after 30 seconds idle, so a quiet source holds no
                    // threads.
                    created.allowCoreThreadTimeOut(true)
                    executors[source] = created
                    created
                }
                if (executor == null) {
                    // recordQueue is passed true on both rejection paths and false after a
                    // successful submit.
                    LanSyncTransport.`dispatchTcpFrame$recordQueue`(transport, source, executor, true)
                    CoreLogger.w("LanSyncTransport", "lan receive source capacity reached, frame rejected from=$source body=$body")
                    complete(LanTcpFrameResult(1))
                } else {
                    try {
                        // complete is handed to processTcpFrame, so on this path completion is
                        // left to that call.
                        dispatcher.execute(executor, bytes.size) {
                            transport.processTcpFrame(body, scopeId, source, complete)
                        }
                        LanSyncTransport.`dispatchTcpFrame$recordQueue`(transport, source, executor, false)
                    } catch (e: RejectedExecutionException) {
                        LanSyncTransport.`dispatchTcpFrame$recordQueue`(transport, source, executor, true)
                        CoreLogger.e("LanSyncTransport", "lan receive queue full, frame rejected from=$source body=$body", e)
                        complete(LanTcpFrameResult(1))
                    }
                }
            }
        }
    }
}
