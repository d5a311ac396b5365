/*
 * Applies a held-order deletion reported by another device. It first checks that the message
 * belongs to the scope's shop and comes from the current master device while this device is not
 * the host. It then parses and validates the JSON body and runs the deletion command under an
 * unchanged shop scope.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.HeldOrderDeletion
import com.selvero.xyxpos.core.data.order.HeldOrderDeletionCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

import org.json.JSONObject

object HeldOrderDeletionHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        // Uses the scope token captured when the message was received, and falls back to the
        // current one.
        val token = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
        require(message.shopId == token.shopId) { "挂单删除事实必须来自主 POS" }
        require(
            OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn) &&
                OrderSyncTaskService.currentLocalIsHost() != true
        ) { "挂单删除事实必须来自主 POS" }
        val root = JSONObject(message.body)
        val heldOrderId = root.getLong("holdId")
        val deletedAt = root.getLong("deletedAt")
        val orderDeleted = root.getBoolean("orderDeleted")
        // optLong gives 0 for a missing or unparsable key, so a missing record id becomes null;
        // for example 0 becomes null and 42 stays 42.
        val salesRecordId = root.optLong("recordId").takeIf { it > 0L }
        val deletion = HeldOrderDeletion(
            holdId = heldOrderId,
            deletedAt = deletedAt,
            orderDeleted = orderDeleted,
            recordId = salesRecordId
        )
        require(heldOrderId > 0L && deletedAt >= 0L)
        // A record id is accepted only when the order itself was deleted.
        require(salesRecordId == null || orderDeleted)
        ShopDataScope.withUnchanged(token) {
            HeldOrderDeletionCommands
                .deleteWithMutationClaimUnchecked(deletion, token)
        }
    }
}
