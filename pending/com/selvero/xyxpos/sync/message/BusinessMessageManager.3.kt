package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.app.CoreHistorySyncPriority
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import java.util.concurrent.atomic.AtomicInteger

class BusinessMessageManager(
    val localSnProvider: () -> String,
    val localShopIdProvider: () -> Long?,
    val localEndpointProvider: () -> BusinessMessageEndpoint,
    val localMasterDataVersionProvider: () -> Long,
    val incomingProcessingGate: suspend (BusinessMessage, suspend () -> Unit) -> Unit,
    val withUnchangedShopScope: (ShopDataScopeToken, () -> Unit) -> Unit,
) {

    fun buildMessage(
        type: BusinessMessageType,
        messageId: String = java.util.UUID.randomUUID().toString(),
        body: String,
        subjectId: Long? = null,
        subjectVersion: Long? = null,
        subjectKey: String? = null,
        targetSns: Set<String> = emptySet(),
        expectedShopId: Long? = null,
        masterDataVersion: Long? = null,
    ): BusinessMessage {
        val provider = localMasterDataVersionProvider
        // A missing, zero or negative shop id means no bound shop, and creation fails with
        // IllegalArgumentException.
        val localShopId = localShopIdProvider()
            ?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("当前设备未绑定有效店铺，不能创建业务消息")
        val shopId = expectedShopId ?: localShopId
        // A different expected shop always fails here, so expectedShopId can only confirm the
        // bound shop and never redirect a message to another one.
        require(shopId == localShopId) {
            "店铺已切换，拒绝为旧店创建业务消息：expected=$shopId, current=$localShopId"
        }
        require(messageId.isNotBlank()) { "业务消息缺少 messageId" }
        return BusinessMessage(
            messageId,
            type,
            shopId,
            if (referencesBusinessDatabaseGeneration(type)) {
                masterDataVersion ?: provider()
            } else {
                0L
            },
            localSnProvider(),
            localEndpointProvider(),
            emptySet(),
            targetSns,
            subjectId,
            subjectVersion,
            subjectKey,
            body,
            requiresPersistentDelivery(type),
            System.currentTimeMillis(),
        )
    }

    fun dispatch(
        message: BusinessMessage,
        expectedShopScopeToken: ShopDataScopeToken? = null,
        controlRequestContext: DeviceControlRequestContext? = null,
        database: CoreRoomDatabase? = if (
            requiresPersistentDelivery(message.type)
        ) CoreDatabaseManager.database else null,
    ): BusinessMessageDispatchResult {
        // Heartbeats, acks, database bootstrap and recovery-network types do not count toward the
        // realtime priority window.
        val routeToReserve = message.type !in setOf(
            BusinessMessageType.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK,
            BusinessMessageType.BUSINESS_MESSAGE_ACK,
            BusinessMessageType.STAFF_SESSION_HEARTBEAT,
        ) && !splitsRecoveryNetworkFromWrites(message.type) &&
            message.type !in setOf(BusinessMessageType.DATABASE_BOOTSTRAP)

        return if (routeToReserve) {
            // Count the dispatch as in-flight realtime work for the history sync priority window.
            val realtimeDispatches = CoreHistorySyncPriority.window.stack as AtomicInteger
            realtimeDispatches.incrementAndGet()
            // The finally block keeps the counter balanced when dispatch throws, so a failed send
            // does not leave the priority window held.
            try {
                dispatchWithRealtimePriority(
                    message,
                    expectedShopScopeToken,
                    controlRequestContext,
                    database,
                )
            } finally {
                realtimeDispatches.decrementAndGet()
            }
        } else {
            dispatchWithRealtimePriority(
                message,
                expectedShopScopeToken,
                controlRequestContext,
                database,
            )
        }
    }

    private suspend fun processWithinVersionBoundary(
        message: BusinessMessage,
        list: List<Any?>,
        block: () -> Unit,
    ) {
        when {
            // Heartbeats skip the database generation gate but must still belong to the current shop scope.
            message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
                message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK -> {
                val expectedShopId = message.shopId
                require(expectedShopId == localShopIdProvider()) {
                    "Device heartbeat scope changed while queued"
                }
                // The empty block only checks that the queued token still matches the current
                // scope. A message with no received token fails in requireNotNull.
                withUnchangedShopScope(requireNotNull(message.receivedShopScopeToken)) { }
                processIncomingMessageWithinVersionBoundary(message, list, block, false)
            }

            !referencesBusinessDatabaseGeneration(message.type) ->
                processIncomingMessageWithinVersionBoundary(message, list, block, false)

            else -> incomingProcessingGate(message) {
                processIncomingMessageWithinVersionBoundary(message, list, block, true)
            }
        }
    }

    private suspend fun BusinessMessage.ledgerPhase(
        requiresLedger: Boolean,
        block: suspend () -> Unit,
    ) {
        when {
            // Without a ledger requirement the block runs directly, outside the gate.
            requiresLedger -> incomingProcessingGate(this) { block() }
            else -> block()
        }
    }
}
