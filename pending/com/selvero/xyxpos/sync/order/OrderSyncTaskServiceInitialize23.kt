package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.member.MemberBusinessCommands
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

/**
 * Runs a member operation under the resolved authority. Locally it goes through
 * MasterBusinessHandoff; remotely it is forwarded to the leader as MEMBER_BUSINESS. Any other
 * authority mode fails with MASTER_UNAVAILABLE.
 */
private suspend fun memberBusiness(
    payload: JSONObject,
    activeDataScope: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(activeDataScope)
    // A missing manager or token fails here, before anything is sent or executed.
    val localOrderManager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // This token is captured before dispatch and compared after it; it also names the leader that
    // remote requests go to.
    val localMasterToken = localOrderManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val response = when (OrderSyncTaskService.resolveOrderMutationAuthority(activeDataScope)) {
        OrderMutationAuthorityMode.LOCAL_MASTER_AUTHORITY -> {
            // The payload must carry an "operation" string. getString throws JSONException when it
            // is missing, so neither path runs.
            val execution = MasterBusinessHandoff.execution
            // Read-only member operations take the shared path, everything else the exclusive one.
            if (setOf(
                    "REGISTER_URL", "LIST", "BY_ID", "BY_KEYWORD",
                    "PROFILE", "BALANCE_LIST", "BALANCE_HISTORY"
                ).contains(payload.getString("operation"))
            ) {
                execution.read {
                    MemberBusinessCommands.handleRead(payload, activeDataScope)
                }
            } else {
                execution.execute {
                    MemberBusinessCommands.handleWrite(payload, activeDataScope)
                }
            }
        }
        OrderMutationAuthorityMode.REMOTE_AUTHORITY -> OrderSyncTaskService.requestDeviceControl(
            leaderSn = localMasterToken.leaderSn,
            command = "MEMBER_BUSINESS",
            params = payload,
            requestContext = OrderSyncTaskService.requireControlRequestContext(localOrderManager, activeDataScope)
        )
        else -> throw IllegalStateException("MASTER_UNAVAILABLE")
    }
    // The request suspended, so the shop data scope is checked again before the result is returned
    // under it.
    ShopDataScope.requireUnchanged(activeDataScope)
    // Identity, not equality, is compared for the manager, and the coordinator token captured
    // before the call must still match. If either changed while suspended, the response may come
    // from a leader that no longer holds the role, so it is dropped and MASTER_CHANGED is thrown.
    if (OrderSyncTaskService.syncManager !== localOrderManager ||
        localOrderManager.currentRoleCoordinatorToken() != localMasterToken
    ) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    return response
}

/**
 * Remote-only forwarder. It follows the same capture, send and recheck order as memberBusiness.
 */
private suspend fun goodsStatus(
    payload: JSONObject,
    activeDataScope: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(activeDataScope)
    val localOrderManager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val localMasterToken = localOrderManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // This command has no local path. check throws IllegalStateException unless authority resolves
    // to REMOTE_AUTHORITY, so a master device never runs it.
    check(OrderSyncTaskService.resolveOrderMutationAuthority(activeDataScope) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val response = OrderSyncTaskService.requestDeviceControl(
        leaderSn = localMasterToken.leaderSn,
        command = "GOODS_STATUS",
        params = payload,
        requestContext = OrderSyncTaskService.requireControlRequestContext(localOrderManager, activeDataScope)
    )
    ShopDataScope.requireUnchanged(activeDataScope)
    if (OrderSyncTaskService.syncManager !== localOrderManager ||
        localOrderManager.currentRoleCoordinatorToken() != localMasterToken
    ) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    return response
}

private suspend fun shopConfiguration(
    payload: JSONObject,
    activeDataScope: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(activeDataScope)
    val localOrderManager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val localMasterToken = localOrderManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    check(OrderSyncTaskService.resolveOrderMutationAuthority(activeDataScope) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val response = OrderSyncTaskService.requestDeviceControl(
        leaderSn = localMasterToken.leaderSn,
        command = "SHOP_CONFIGURATION",
        params = payload,
        requestContext = OrderSyncTaskService.requireControlRequestContext(localOrderManager, activeDataScope)
    )
    ShopDataScope.requireUnchanged(activeDataScope)
    if (OrderSyncTaskService.syncManager !== localOrderManager ||
        localOrderManager.currentRoleCoordinatorToken() != localMasterToken
    ) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    return response
}

private suspend fun businessTime(
    payload: JSONObject,
    activeDataScope: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(activeDataScope)
    val localOrderManager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val localMasterToken = localOrderManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    check(OrderSyncTaskService.resolveOrderMutationAuthority(activeDataScope) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val response = OrderSyncTaskService.requestDeviceControl(
        leaderSn = localMasterToken.leaderSn,
        command = "BUSINESS_TIME",
        params = payload,
        requestContext = OrderSyncTaskService.requireControlRequestContext(localOrderManager, activeDataScope)
    )
    ShopDataScope.requireUnchanged(activeDataScope)
    if (OrderSyncTaskService.syncManager !== localOrderManager ||
        localOrderManager.currentRoleCoordinatorToken() != localMasterToken
    ) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    return response
}

private suspend fun shiftBusiness(
    payload: JSONObject,
    activeDataScope: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(activeDataScope)
    val localOrderManager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val localMasterToken = localOrderManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    check(OrderSyncTaskService.resolveOrderMutationAuthority(activeDataScope) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val response = OrderSyncTaskService.requestDeviceControl(
        leaderSn = localMasterToken.leaderSn,
        command = "SHIFT_BUSINESS",
        params = payload,
        requestContext = OrderSyncTaskService.requireControlRequestContext(localOrderManager, activeDataScope)
    )
    ShopDataScope.requireUnchanged(activeDataScope)
    if (OrderSyncTaskService.syncManager !== localOrderManager ||
        localOrderManager.currentRoleCoordinatorToken() != localMasterToken
    ) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    return response
}
