package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.businesstime.BusinessTimeCommands
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.member.MemberBusinessCommands
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import org.json.JSONObject

/**
 * The serving master's side of the shop business commands a replica relays with
 * OrderSyncTaskServiceInitialize23 (pos_control_v1 actions MEMBER_BUSINESS, SHOP_CONFIGURATION,
 * BUSINESS_TIME, SHIFT_BUSINESS): each runs here as the local-authority path of its command does,
 * under the request's context, and its reply (which names the shop) goes back to the replica.
 * The master also serves a replica's pull of one order's snapshot (ORDER_RECOVERY_SNAPSHOT,
 * ORDER_RECOVERY_CHUNK).
 */
internal object MasterBusinessControlActions {
    val actions = setOf(
        "MEMBER_BUSINESS", "SHOP_CONFIGURATION", "BUSINESS_TIME", "SHIFT_BUSINESS",
        ORDER_RECOVERY_SNAPSHOT, ORDER_RECOVERY_CHUNK,
    )

    suspend fun handle(
        source: String,
        action: String,
        body: JSONObject,
        context: DeviceControlRequestContext,
    ): JSONObject {
        context.requireCurrent()
        val token = context.token
        val reply = when (action) {
            "MEMBER_BUSINESS" -> {
                val execution = MasterBusinessHandoff.execution
                // Read-only member operations take the shared path, everything else the exclusive
                // one (as memberBusiness does on the master itself).
                if (body.getString("operation") in setOf(
                        "REGISTER_URL", "LIST", "BY_ID", "BY_KEYWORD",
                        "PROFILE", "BALANCE_LIST", "BALANCE_HISTORY"
                    )
                ) {
                    execution.read { MemberBusinessCommands.executeCaptured(body, token) }
                } else {
                    execution.execute { MemberBusinessCommands.executeCaptured(body, token) }
                }
            }
            "SHOP_CONFIGURATION" -> ShopEraseRule.executeCaptured(body, token)
            "BUSINESS_TIME" -> BusinessTimeCommands.executeCaptured(body, token)
            // The requesting node is the shift command's actor; every cash write re-checks that
            // the request is current and this device still holds the authority.
            "SHIFT_BUSINESS" -> ShiftBusinessCommands.execute(
                body,
                token,
                source,
                { context.requireCurrent() },
                {
                    context.requireCurrent()
                    ShiftBusinessCommands.requireMaster(token)
                },
            )
            // A replica's pull of one order's snapshot (OrderRecoverySnapshotPull).
            ORDER_RECOVERY_SNAPSHOT -> OrderSyncTaskService.serveOrderRecoverySnapshot(source, body, context)
            ORDER_RECOVERY_CHUNK -> serveOrderRecoveryChunk(source, body, context)
            else -> error("UNKNOWN_BUSINESS_CONTROL_ACTION action=$action")
        }
        context.requireCurrent()
        ShopDataScope.requireUnchanged(token)
        return reply
    }
}
