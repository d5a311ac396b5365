/*
 * Runs a backend payment command inside MasterBusinessHandoff.execution, but only after checking
 * that the shop has local order-mutation authority and that its data scope token is unchanged.
 * Recharge creations are serialized per shop and recharge command id and wrapped in
 * backendMissedPushRecoveryRequest. Every other operation goes straight to
 * PayStatus.executeOperation.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

// Runs the backend payment command through the master business handoff.
internal suspend fun executeBackendCommand(
    input: JSONObject,
    request: OrderPaymentSessionRequest,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
): JSONObject =
    MasterBusinessHandoff.execution.execute {
        executeCommand(input, request, token, database)
    }

private suspend fun executeCommand(
    input: JSONObject,
    request: OrderPaymentSessionRequest,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
): JSONObject {
    val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
    // check throws IllegalStateException unless the resolved mode is LOCAL_AUTHORITY, so no
    // operation runs under any other authority.
    check(mode == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
    ShopDataScope.requireUnchanged(token)
    if (
        input.getString("operation") == "CREATE" &&
        input.getString("paySource") == "RECHARGE"
    ) {
        // Recharge creation is serialized per shop and recharge command id.
        MasterMemberRechargeStore.requireMaster(token)
        val commandId = input.getString("rechargeCommandId")
        // A blank id fails with IllegalArgumentException before the gate key is built.
        require(commandId.isNotBlank())
        // The key pairs shopId with commandId, so the same command id in different shops does not
        // contend.
        return MasterMemberRechargeStore.creationGate.runExclusive(
            token.shopId to commandId,
            backendMissedPushRecoveryRequest(token, database, commandId, input) {
                PayStatus.executeOperation(input, request, token, database)
            },
        )
    }
    return PayStatus.executeOperation(input, request, token, database)
}
