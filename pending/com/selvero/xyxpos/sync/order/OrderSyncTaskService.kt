package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import kotlinx.coroutines.CompletableDeferred

internal class OrderSyncTaskService {

    data class OrderOutboxDeliveryState(
        val targetSns: Set<String>,
        val acknowledgedSns: Set<String>,
        val rejectedSns: Set<String>
    )

    data class CompletedMasterDataTransfer(
        val intent: MasterDataTransferIntent,
        val queuedLatest: MasterDataTransferIntent?
    )

    data class ManualStoreReceiptKey(
        val runtimeId: String,
        val shop: ShopDataScopeToken,
        val masterSn: String,
        val requestId: String
    )

    data class ManualStoreReceipt(
        val task: RealDataSyncTask?,
        val complete: CompletableDeferred<Unit>,
        val validateOrigin: (String) -> Unit
    )

    class MasterDataTransferReservation(
        val shouldStart: Boolean
    ) {
        /**
         * Equality depends only on shouldStart, so any two reservations with the same flag are
         * equal. Keep this in step with hashCode below.
         */
        override fun equals(other: Any?): Boolean = this === other || (other is MasterDataTransferReservation && shouldStart == other.shouldStart)

        // A reservation is always accepted, so "accepted" is folded in as a constant true.
        override fun hashCode(): Int = true.hashCode() * 31 + shouldStart.hashCode()
        /**
         * This always reports accepted=true, which matches the constant folded into hashCode.
         */
        override fun toString(): String = "MasterDataTransferReservation(accepted=true, shouldStart=$shouldStart)"
    }

    /**
     * If only completed and retryable are set, message is empty and awaitingRecipient is false.
     */
    data class OrderSyncAttemptResult(
        val completed: Boolean,
        val retryable: Boolean,
        val message: String = "",
        val awaitingRecipient: Boolean = false
    )

    /**
     * Every field takes part in data-class equality. The same orderId under a different database,
     * runtime, role or shop gives a separate key.
     */
    data class OrderSnapshotCoalesceKey(
        val database: CoreRoomDatabase,
        val runtimeInstanceId: String,
        val roleKey: String?,
        val shopToken: ShopDataScopeToken,
        val orderId: Long
    )

    data class FrozenOrderSyncIntent(
        val orderId: Long,
        val envelope: OrderSyncEnvelope,
        val payloadJson: String?
    )

    data class OrderTaskFailure(
        val retryable: Boolean,
        val errorCode: String,
        val message: String
    )

    data class IncomingSyncTaskKey(
        val shopToken: ShopDataScopeToken,
        val shopId: Long,
        val sourceSn: String,
        val taskId: String
    )

    data class PeerBackendDeviceIdentity(
        val backendDeviceId: Long,
        val deviceSn: String,
        val remainingMemory: Long,
        val manager: MasterSlaveSyncManager,
        val shopToken: ShopDataScopeToken
    )
}
