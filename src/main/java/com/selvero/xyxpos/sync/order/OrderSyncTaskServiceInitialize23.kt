/*
 * Runs five shop business commands (member business, goods status, shop configuration, business
 * time and shift business) under a shop data scope token, and the class's invoke picks one by id.
 * Each handler first checks that the scope is unchanged and captures the current sync manager and
 * its role coordinator token. It then gets a response, checks the scope again, and confirms that
 * neither the manager nor the token has changed. Member business can run on this device through
 * MasterBusinessHandoff when authority is local. The other four commands are only sent to the
 * leader device and require remote authority.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.member.MemberBusinessCommands
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * The response comes from local execution or from the leader, chosen by resolved authority. For
 * example, operation "LIST" under LOCAL_AUTHORITY runs through execution.read, while any operation
 * outside the set runs through execution.execute.
 */
private suspend fun memberBusiness(
    payload: JSONObject,
    activeDataScope: ShopDataScopeToken
): JSONObject {
    // This first scope check runs before anything is captured, so a stale token fails before any
    // work starts.
    ShopDataScope.requireUnchanged(activeDataScope)
    // A missing manager or a missing token both throw
    // IllegalArgumentException("MASTER_UNAVAILABLE").
    val localOrderManager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val localMasterToken = localOrderManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // Authority is resolved for the captured scope. Any mode other than the two named branches
    // throws IllegalStateException with the same message.
    val response = when (OrderSyncTaskService.resolveOrderMutationAuthority(activeDataScope)) {
        OrderMutationAuthorityMode.LOCAL_AUTHORITY -> {
            // The set match is exact and case-sensitive. getString throws when the payload has no
            // "operation" key, so that payload fails before either path runs.
            val execution = MasterBusinessHandoff.execution
            // Read-only member operations take the shared path, everything else the exclusive one.
            if (setOf(
                    "REGISTER_URL", "LIST", "BY_ID", "BY_KEYWORD",
                    "PROFILE", "BALANCE_LIST", "BALANCE_HISTORY"
                ).contains(payload.getString("operation"))
            ) {
                // Both branches run the same captured command. They differ only in whether it goes
                // through read or execute.
                execution.read {
                    MemberBusinessCommands.executeCaptured(payload, activeDataScope)
                }
            } else {
                execution.execute {
                    MemberBusinessCommands.executeCaptured(payload, activeDataScope)
                }
            }
        }
        // The request goes to the leaderSn of the token captured at the start, not a freshly read
        // one.
        OrderMutationAuthorityMode.REMOTE_AUTHORITY -> OrderSyncTaskService.requestDeviceControl(
            sn = localMasterToken.leaderSn,
            action = "MEMBER_BUSINESS",
            payload = payload,
            requestContext = OrderSyncTaskService.requireControlRequestContext(localOrderManager, activeDataScope)
        )
        else -> throw IllegalStateException("MASTER_UNAVAILABLE")
    }
    // The second scope check runs after the work is done, so a scope switch during the call
    // discards the response with an exception.
    ShopDataScope.requireUnchanged(activeDataScope)
    // The manager is compared by identity and the token by equality. Either mismatch throws
    // MASTER_CHANGED even though the command has already run.
    if (OrderSyncTaskService.syncManager !== localOrderManager ||
        localOrderManager.currentRoleCoordinatorToken() != localMasterToken
    ) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    return response
}

/**
 * Same guard sequence as memberBusiness, with no local path: the payload always goes to the leader
 * as GOODS_STATUS.
 */
private suspend fun goodsStatus(
    payload: JSONObject,
    activeDataScope: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(activeDataScope)
    val localOrderManager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val localMasterToken = localOrderManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // check throws IllegalStateException whenever authority is not REMOTE_AUTHORITY, so under
    // LOCAL_AUTHORITY this command fails instead of running here.
    check(OrderSyncTaskService.resolveOrderMutationAuthority(activeDataScope) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    // requireControlRequestContext is evaluated as an argument, so it runs before the request is
    // sent.
    val response = OrderSyncTaskService.requestDeviceControl(
        sn = localMasterToken.leaderSn,
        action = "GOODS_STATUS",
        payload = payload,
        requestContext = OrderSyncTaskService.requireControlRequestContext(localOrderManager, activeDataScope)
    )
    // Rejects the response if the scope changed while the request was in flight.
    ShopDataScope.requireUnchanged(activeDataScope)
    if (OrderSyncTaskService.syncManager !== localOrderManager ||
        localOrderManager.currentRoleCoordinatorToken() != localMasterToken
    ) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    return response
}

/**
 * Identical to goodsStatus except for the SHOP_CONFIGURATION action name.
 */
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
        sn = localMasterToken.leaderSn,
        action = "SHOP_CONFIGURATION",
        payload = payload,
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

/**
 * Identical to goodsStatus except for the BUSINESS_TIME action name.
 */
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
        sn = localMasterToken.leaderSn,
        action = "BUSINESS_TIME",
        payload = payload,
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

/**
 * Identical to goodsStatus except for the SHIFT_BUSINESS action name.
 */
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
        sn = localMasterToken.leaderSn,
        action = "SHIFT_BUSINESS",
        payload = payload,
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

/**
 * The submit entry points of the shop business commands, chosen by id as the application installs
 * them: 0 member business, 1 goods status, 2 shop configuration, 3 business time, any other id
 * shift business. arity and completion are the compiled lambda's and take no part.
 */
class OrderSyncTaskServiceInitialize23(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend (JSONObject, ShopDataScopeToken) -> JSONObject {
    /**
     * Dispatch uses only id. For example, id 2 runs shopConfiguration, while id 4, 7 or -1 all
     * fall through to shiftBusiness.
     */
    override suspend fun invoke(payload: JSONObject, activeDataScope: ShopDataScopeToken): JSONObject =
        when (id) {
            0 -> memberBusiness(payload, activeDataScope)
            1 -> goodsStatus(payload, activeDataScope)
            2 -> shopConfiguration(payload, activeDataScope)
            3 -> businessTime(payload, activeDataScope)
            else -> shiftBusiness(payload, activeDataScope)
        }
}
