package com.selvero.xyxpos.sync.message

import androidx.tracing.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlin.text.referencesBusinessDatabaseGeneration
import kotlin.text.requiresPersistentDelivery
import kotlin.text.shouldRelayIncomingBusinessMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.isActive
import okhttp3.MultipartBody
import okio.splitsRecoveryNetworkFromWrites
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * Accepts incoming business messages for the local shop and persists outgoing ones. Every incoming
 * path after decoding returns true, so dropped or deferred messages still count as consumed.
 */
class BusinessMessageManager(
    val syncManagerProvider: () -> MasterSlaveSyncManager?,
    val localShopIdProvider: () -> Long?,
    val localShopTokenProvider: () -> ShopDataScopeToken,
    val scope: CoroutineScope,
    val eventLedger: PersistentBusinessMessageEventLedger,
    val withUnchangedShopScope: (ShopDataScopeToken, () -> Unit) -> Unit,
    val onReliableMessagePersisted: () -> Unit,
    val incomingAdmission: MultipartBody.Builder,
    val acknowledgementQueue: Retrofit.Builder
) {
    val handlers = LinkedHashMap<BusinessMessageType, MutableList<BusinessMessageHandler>>()

    /**
     * Returns false only for non-DATA payloads or bodies the codec decodes to null. True means the
     * message was taken, logged and dropped, or deferred.
     */
    fun handleIncoming(syncMessage: SyncMessage, message: BusinessMessage?): Boolean {
        val payload = syncMessage.payload
        val body = payload.body
        if (payload.type != SyncPayloadType.DATA) {
            return false
        }

        val incoming = if (message == null) {
            val decoded = try {
                Result.success(BusinessMessageCodec.decodeOrNull(syncMessage.shopId, body))
            } catch (e: Throwable) {
                // Coroutine cancellation must propagate rather than be logged as a bad body.
                if (e is CancellationException) throw e
                Result.failure(e)
            }
            val decodeError = decoded.exceptionOrNull()
            if (decodeError != null) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "business message decode failed shopId=${syncMessage.shopId} source=${syncMessage.fromSn} body=$body",
                    decodeError
                )
                return true
            }
            decoded.getOrNull() ?: return false
        } else {
            message
        }

        val localShopId = localShopIdProvider()
        if (localShopId == null || incoming.shopId != localShopId) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message ignored because shop mismatch type=${incoming.type}, currentShopId=$localShopId, messageShopId=${incoming.shopId}"
            )
            return true
        }

        val receiveScope = runCatching {
            // With no token captured at receipt, the current local token is checked instead. The
            // empty block only tests that this scope is still valid.
            val token = incoming.receivedShopScopeToken ?: localShopTokenProvider()
            withUnchangedShopScope(token) {}
            requireReceivedRuntime(incoming)
            token
        }
        val scopeError = receiveScope.exceptionOrNull()
        if (scopeError != null) {
            CoreLogger.e(
                "BusinessMessageManager",
                "business message receive scope is unavailable token=${incoming.receivedShopScopeToken} message=$incoming",
                scopeError
            )
            return true
        }
        val token = receiveScope.getOrThrow()
        // The token may belong to another shop even after the id check above, so it is compared
        // again before any state is attached.
        if (token.shopId != incoming.shopId) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message ignored because shop changed before queue type=${incoming.type}"
            )
            return true
        }
        incoming.receivedShopScopeToken = token
        incoming.receivedFromSn = syncMessage.fromSn.takeUnless { it.isBlank() }
        incoming.credentialReceipt = syncMessage.credentialReceipt

        // Messages touching the business database bind to the database of the receiving shop generation.
        if (referencesBusinessDatabaseGeneration(incoming.type) ||
            requiresPersistentDelivery(incoming.type) ||
            incoming.type == BusinessMessageType.BUSINESS_MESSAGE_ACK
        ) {
            val bound = try {
                if (incoming.receivedDatabase == null) {
                    // An already bound database is kept. The scope check runs after the lookup, so
                    // a shop switch in between fails the bind instead of pairing the message with
                    // the wrong generation's database.
                    incoming.receivedDatabase = CoreDatabaseManager.getDatabase()
                }
                Result.success(ShopDataScope.requireUnchanged(token))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Result.failure(e)
            }
            val bindError = bound.exceptionOrNull()
            if (bindError != null) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "\u4e1a\u52a1\u6d88\u606f\u539f\u6570\u636e\u5e93\u672a\u53d6\u5f97 token=$token message=$incoming",
                    bindError
                )
                return true
            }
        }

        val type = incoming.type
        if (type == BusinessMessageType.BUSINESS_MESSAGE_ACK) {
            val queue = acknowledgementQueue
            @Suppress("UNCHECKED_CAST")
            val pending = queue.converterFactories as ArrayDeque<BusinessMessage>
            val platform = queue.platform as CoroutineScope
            var accepted = false
            synchronized(pending) {
                // The ACK queue holds at most 64 messages and accepts nothing once its scope is
                // inactive. A rejected ACK is only logged.
                if (platform.isActive && pending.size < 64) {
                    pending.addLast(incoming)
                    // Start a single drain worker; the owner object marks which worker is current.
                    if (queue.callAdapterFactories == null) {
                        // A fresh owner object identifies this worker. Its completion handler
                        // clears the marker only while it is still the current one, so a finished
                        // old worker cannot erase a newer worker's marker.
                        val owner = Any()
                        queue.callAdapterFactories = owner
                        // Started lazily so the completion handler is attached before the worker
                        // can run and finish. It drains until the queue is empty, then exits.
                        val worker = platform.launchIsolated(start = CoroutineStart.LAZY) {
                            while (true) {
                                val next = synchronized(pending) { pending.pollFirst() } ?: break
                                applyAcknowledgement(next)
                            }
                        }
                        worker.invokeOnCompletion {
                            synchronized(pending) {
                                if (queue.callAdapterFactories === owner) {
                                    queue.callAdapterFactories = null
                                }
                            }
                        }
                        worker.start()
                    }
                    accepted = true
                }
            }
            if (!accepted) {
                CoreLogger.w(
                    "BusinessMessageManager",
                    "business ACK admission deferred; original outbox remains pending message=$incoming"
                )
            }
            return true
        }

        if (type == BusinessMessageType.UNKNOWN) {
            val rawType = runCatching { JSONObject(body).optString("type") }.getOrDefault("")
            CoreLogger.w(
                "BusinessMessageManager",
                "business message ignored because type is unsupported type=$rawType, messageId=${incoming.messageId}"
            )
            return true
        }

        // A snapshot is taken so handler registrations made during dispatch do not alter this
        // delivery.
        val handlerList = handlers[type].orEmpty().toList()
        if (handlerList.isEmpty()) {
            // Without a local handler only the host relays messages that are meant to be forwarded.
            val syncManager = OrderSyncTaskService.syncManager
            val isHost = syncManager?.latestRoleDecision?.localProfile?.isHost == true
            // On the host, a relayable type is dispatched with an empty handler list. Everywhere
            // else, a message without handlers is dropped.
            val relay = isHost && shouldRelayIncomingBusinessMessage(incoming.type)
            if (!relay) {
                CoreLogger.i("BusinessMessageManager", "business message no handler type=${incoming.type}")
                return true
            }
        }

        val admission = incomingAdmission
        val release: (() -> Unit)? = synchronized(admission) {
            val lane = BusinessIncomingAdmission.Lane(incoming.shopId, incoming.masterDataVersion, incoming.type)
            val source = BusinessIncomingAdmission.Source(lane, incoming.sourceSn)
            val identity = BusinessIncomingAdmission.Identity(source, incoming.messageId)
            // Types that split recovery network traffic from writes get tighter lane and source budgets.
            val splitsRecovery = splitsRecoveryNetworkFromWrites(incoming.type)
            // Example: a splitting type allows 4 in-flight messages per lane and 1 per source sn.
            // Other types allow 8 and 4.
            val laneLimit = if (splitsRecovery) 4 else 8
            val sourceLimit = if (splitsRecovery) 1 else 4
            @Suppress("UNCHECKED_CAST")
            val admitted = admission.parts as LinkedHashSet<BusinessIncomingAdmission.Identity>
            @Suppress("UNCHECKED_CAST")
            val laneCounts = admission.boundary as LinkedHashMap<BusinessIncomingAdmission.Lane, Int>
            @Suppress("UNCHECKED_CAST")
            val sourceCounts = admission.type as LinkedHashMap<BusinessIncomingAdmission.Source, Int>
            // An identity already in flight is refused, which drops a duplicate redelivery of the
            // same message while its first copy is still processing.
            if (identity !in admitted &&
                (laneCounts[lane] ?: 0) < laneLimit &&
                (sourceCounts[source] ?: 0) < sourceLimit
            ) {
                admitted.add(identity)
                laneCounts[lane] = (laneCounts[lane] ?: 0) + 1
                sourceCounts[source] = (sourceCounts[source] ?: 0) + 1
                val releaseSlot: () -> Unit = {
                    synchronized(admission) {
                        admitted.remove(identity)
                        val laneCount = (laneCounts[lane] ?: 0) - 1
                        // Counts that reach zero are removed so the maps only hold lanes and
                        // sources with work in flight.
                        if (laneCount > 0) laneCounts[lane] = laneCount else laneCounts.remove(lane)
                        val sourceCount = (sourceCounts[source] ?: 0) - 1
                        if (sourceCount > 0) sourceCounts[source] = sourceCount else sourceCounts.remove(source)
                    }
                }
                releaseSlot
            } else {
                null
            }
        }
        if (release == null) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business admission deferred; no processing ACK message=$incoming"
            )
            return true
        }
        scope.launchIsolated {
            dispatchIncoming(incoming, handlerList)
        }.invokeOnCompletion { release() }
        return true
    }

    fun persistOutgoing(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        payloadJson: String,
        targetSns: Collection<String>,
        token: ShopDataScopeToken,
        requiresBackendReport: Boolean?
    ) {
        val eventType = message.type.name
        // The first non-null of orderId, tableId and businessKey is used. With none set, an empty
        // string is used.
        val aggregateId = message.orderId?.toString()
            ?: message.tableId?.toString()
            ?: message.businessKey
            ?: ""
        // An explicit value wins. Without one, a client never requires a backend report. Without a
        // sync manager, the device is not treated as a client.
        val backendReportRequired = requiresBackendReport ?: run {
            val syncManager = OrderSyncTaskService.syncManager
            val isClient = syncManager?.latestRoleDecision?.localProfile?.isHost == false
            if (isClient) {
                false
            } else {
                // These rules depend on enum declaration order; reordering BusinessMessageType
                // constants changes which types they match. Ordinal 7 needs an orderId above 0.
                // Ordinal 12 needs a non-blank businessKey that was not already reported on this
                // device.
                when (message.type.ordinal) {
                    5 -> false
                    7 -> {
                        val orderId = message.orderId
                        orderId != null && orderId > 0L
                    }
                    12 -> !message.backendReportSatisfiedOnCurrentDevice && !message.businessKey.isNullOrBlank()
                    else -> false
                }
            }
        }
        SyncEventLedger.enqueueOutgoing(
            database,
            message.messageId,
            message.shopId,
            message.sourceSn,
            eventType,
            aggregateId,
            payloadJson,
            targetSns,
            backendReportRequired,
            token
        )
    }

    fun persistReliableMessage(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        expectedShopToken: ShopDataScopeToken
    ) {
        // Both checks throw IllegalArgumentException before anything is written.
        require(requiresPersistentDelivery(message.type)) {
            "\u8be5\u6d88\u606f\u7c7b\u578b\u672a\u63a5\u5165\u53ef\u9760\u9884\u5165\u8d26\u5165\u53e3"
        }
        require(message.shopId == expectedShopToken.shopId) {
            "\u53ef\u9760\u6d88\u606f\u4e0e\u5e97\u94fa\u4ee3\u9645\u4ee4\u724c\u4e0d\u4e00\u81f4"
        }
        persistOutgoing(
            database,
            message,
            BusinessMessageCodec.encode(message),
            message.targetSns,
            expectedShopToken,
            null
        )
        // The entry is already persisted, so a failed wake-up is only logged and does not undo or
        // fail the write.
        runCatching { onReliableMessagePersisted() }.onFailure { error ->
            CoreLogger.e(
                "BusinessMessageManager",
                "\u53ef\u9760\u6d88\u606f\u5df2\u5165\u8d26\uff0c\u53d1\u9001\u5524\u9192\u5931\u8d25 token=$expectedShopToken message=$message",
                error
            )
        }
    }
}
