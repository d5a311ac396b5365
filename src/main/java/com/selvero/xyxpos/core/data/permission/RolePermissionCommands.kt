/*
 * Serves role-permission reads on the master device and republishes pending role-permission
 * changes as a business message. `execute` checks scope and local authority, optionally refreshes,
 * reads the confirmed state in a transaction, checks again, and builds the JSON reply.
 * `resumePublication` reads a per-shop pending marker from the key-value store and dispatches a
 * ROLE_PERMISSIONS_CHANGED message keyed by the marker value. It then clears the marker only if it
 * is unchanged. `requestPublicationRecovery` queues that work on the coalescing task, keyed by
 * shop id.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.sync.model.request
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONObject

object RolePermissionCommands {

    // Serialises publication recovery runs per shop on a background scope.
    @JvmField
    val publicationRecovery = CoalescingRecoveryTask(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("RolePermissionCommands")),
        { token: ShopDataScopeToken -> token.shopId },
        { _: Throwable -> },
    )

    suspend fun execute(params: JSONObject, token: ShopDataScopeToken, verify: () -> Unit): JSONObject {
        verify()
        requireMaster(token)
        // `getBoolean` throws if "refresh" is missing, so callers must always send it.
        val refreshSucceeded = if (params.getBoolean("refresh")) {
            PosRolePermissionRepository.refreshOnMaster(token, verify)
        } else {
            false
        }
        val state: ConfirmedRolePermissions = CoreDatabaseManager.database.runInTransaction(Callable {
            PosRolePermissionRepository.readConfirmedRolePermissions(token)
        })
        // Checking again after the read makes the call throw if the scope changed or authority was
        // lost during refresh, instead of returning stale data.
        verify()
        requireMaster(token)
        // Null confirmed ids become JSON null; otherwise they are sorted, so {3, 1} is emitted as
        // [1, 3].
        val confirmedIds = state.confirmedRoleIds
        return JSONObject()
            .put("shopId", token.shopId)
            .put("refreshSucceeded", refreshSucceeded)
            .put("confirmedRoleIds", confirmedIds?.sorted()?.let(::JSONArray) ?: JSONObject.NULL)
            .put(
                "roles",
                JSONArray(
                    state.roles.map { (roleId, permissions) ->
                        JSONObject()
                            .put("id", roleId)
                            .put("permissions", permissions?.toList()?.let(::JSONArray) ?: JSONObject.NULL)
                    },
                ),
            )
    }

    suspend fun resumePublication(token: ShopDataScopeToken) {
        // Non-master devices return without touching the marker, leaving it for the master.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        val dao = CoreDatabaseManager.database.coreKeyValueDao()
        val key = "role_permission_publication:${token.shopId}"
        val pending = dao.getByKey(key) ?: return
        requireMaster(token)
        val payload = JSONObject().put("shopId", token.shopId).toString()
        // A marker value of "7" yields the business key "role_permissions_7", so retries for the
        // same pending value reuse one key.
        val revision = "role_permissions_${pending.value}"
        val accepted = OrderSyncBridge.dispatchBusinessMessage(
            BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
            payload,
            businessKey = revision,
            shopId = token.shopId,
            scopeToken = token,
        )
        // A blank message id throws before the marker is removed, keeping the publication pending
        // for a later run.
        check(accepted.messageId.isNotBlank()) { "权限通知尚未保存，保留发布责任" }
        ShopDataScope.withUnchanged(token) {
            CoreDatabaseManager.database.runInTransaction(Runnable {
                val current = dao.getByKey(key)
                // If a newer change rewrote the marker during dispatch, the values differ and the
                // marker stays, so that revision is still published.
                if (current?.value == pending.value) dao.deleteByKey(key)
            })
        }
    }

    @JvmStatic
    internal fun requestPublicationRecovery(token: ShopDataScopeToken) {
        publicationRecovery.request(token, {}, { resumePublication(token) })
    }

    @JvmStatic
    internal fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        // The message text serves as an error code for callers.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_UNAVAILABLE"
        }
    }
}
