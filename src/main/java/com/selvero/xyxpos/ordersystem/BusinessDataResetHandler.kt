/*
 * Handles a business-data reset message on a non-host device. It first checks that the message's
 * shop scope, its sender (the selected master), and its JSON body all match. It then resets the
 * received shop's data under the unchanged scope and marks the master snapshot as not ready.
 * Finally it starts one background loop that rebuilds and pulls a replica snapshot, retrying until
 * the snapshot is ready.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.pullReplicaSnapshotAndMarkReady
import com.selvero.xyxpos.sync.order.reloadSnapshotForReceivedResetRetry
import com.selvero.xyxpos.sync.order.resetReceivedShop
import com.selvero.xyxpos.sync.order.shopSyncIdentity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

object BusinessDataResetHandler : BusinessMessageHandler {

    override suspend fun handle(message: BusinessMessage) {
        val requestedScope = requireNotNull(message.receivedShopScopeToken) {
            "营业数据重置消息缺少接收时门店代际"
        }
        // The scope token captured when the message arrived must name the same shop as the message
        // itself.
        require(message.shopId == requestedScope.shopId) { "营业数据重置消息门店不匹配" }

        // Only a non-host device accepts a reset, and only from its selected master.
        val roleDecision = checkNotNull(OrderSyncTaskService.syncManager?.latestRoleDecision)
        require(
            roleDecision.localProfile.isHost == false &&
                roleDecision.selectedMasterPeer?.profile?.sn == message.sourceSn &&
                requestedScope.shopId == message.shopId
        )

        val body = JSONObject(message.body)
        // Only body version 3 is accepted; org.json's getInt, getString and getLong throw if a key
        // is missing or has the wrong type.
        require(body.getInt("version") == 3)
        val requestId = body.getString("requestId")
        val issuedAtMillis = body.getLong("issuedAtMillis")
        val masterDataVersion = body.getLong("masterDataVersion")
        // The requestId in the body must repeat the message's businessKey, so a body cannot be
        // reused under another key.
        require(requestId == message.businessKey && requestId.isNotBlank())
        require(issuedAtMillis > 0L && masterDataVersion > 0L)

        ShopDataScope.withUnchanged(requestedScope) {
            OrderSyncTaskService.resetReceivedShop(requestedScope, message)
        }
        // A reset invalidates any snapshot pulled earlier, so the flag is cleared while
        // masterCommunicationLock is held.
        synchronized(OrderSyncTaskService.masterCommunicationLock) {
            OrderSyncTaskService.currentMasterSnapshotReady = false
        }
        // If a retry loop already holds the mutex, this reset launches no second loop.
        if (OrderSyncTaskService.replicaResetMutex.tryLock()) {
            OrderSyncTaskService.scope.launch {
                try {
                    // Each attempt rebuilds, then pulls, and returns on the first success. A
                    // failed attempt waits the retry delay, including after the last one, so N
                    // failures cost N delays.
                    repeat(DataResetPolicy.MAX_MASTER_PULL_ATTEMPTS) {
                        val rebuilt = OrderSyncTaskService.reloadSnapshotForReceivedResetRetry(
                            OrderSyncTaskService.shopSyncIdentity()
                        )
                        if (rebuilt && OrderSyncTaskService.pullReplicaSnapshotAndMarkReady()) return@launch
                        delay(DataResetPolicy.MASTER_PULL_RETRY_DELAY_MS)
                    }
                } finally {
                    // Releases the mutex on success, exhaustion, exception or cancellation, so a
                    // later reset can start a new loop.
                    OrderSyncTaskService.replicaResetMutex.unlock()
                }
            }
        }
    }
}
