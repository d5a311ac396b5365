package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

class BusinessMessageManager(
    val syncManagerProvider: () -> MasterSlaveSyncManager?,
    val localSnProvider: () -> String,
    val localEndpointProvider: () -> BusinessMessageEndpoint,
    val eventLedger: PersistentBusinessMessageEventLedger,
) {
    fun requireReceivedRuntime(message: BusinessMessage) {
        val receivedRuntime = message.receivedSyncManager ?: return
        // Compared by identity: if the provider now returns a different manager than the one that
        // received the message, processing is cancelled rather than run on a replaced instance.
        // Messages with no recorded receiver skip this check.
        if (syncManagerProvider() !== receivedRuntime) {
            throw CancellationException(
                "业务消息接收实例已替换 token=${message.receivedShopScopeToken} message=$message",
            )
        }
    }

    fun retireSupersededEvent(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        event: SyncOutboxEntity,
        reason: String,
    ) {
        val retired = SyncEventLedger.retireOutgoingSuperseded(
            database,
            token,
            event.eventId,
            event.shopId,
            event.eventType,
            event.aggregateId,
        )
        // Throws IllegalStateException when the ledger reports the retirement was not stored, so
        // the log line below only records retirements that took effect.
        check(retired) {
            "旧消息退休未落库 reason=$reason event=$event"
        }
        CoreLogger.i(logTag, "business outbox superseded reason=$reason event=$event")
    }

    fun sendBusinessMessageAck(message: BusinessMessage) {
        // Ack goes to the peer that delivered the message, falling back to its origin.
        val receipt = message.receivedFromSn?.takeIf(String::isNotBlank)
            ?: message.sourceSn.takeIf(String::isNotBlank)
            ?: return
        val localSn = localSnProvider()
        // The ack gets a fresh messageId. The original id travels as businessKey and in the
        // payload.
        dispatch(
            BusinessMessage(
                messageId = UUID.randomUUID().toString(),
                messageType = BusinessMessageType.BUSINESS_MESSAGE_ACK,
                shopId = message.shopId,
                sourceSn = localSn,
                sourceEndpoint = localEndpointProvider(),
                targetSns = setOf(receipt),
                businessKey = message.messageId,
                payloadJson = JSONObject()
                    .put("messageId", message.messageId)
                    .put("processedAtMillis", System.currentTimeMillis())
                    .toString(),
            ),
        )
    }

    private companion object {
        const val logTag = "BusinessMessageManager"
    }
}
