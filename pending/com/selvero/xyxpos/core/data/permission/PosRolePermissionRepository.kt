package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.member.canRetryBackendProjectionFailure
import androidx.compose.ui.unit.DpKt
import androidx.lifecycle.AppViewModelStore
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.awaitNetworkText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object PosRolePermissionRepository {
    private const val TAG = "PosRolePermission"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("PosRolePermissionRepository"))
    private const val RETRY_DELAY_MS = 5_000L
    private const val RETRY_COUNT = 3

    internal val lock = Any()
    internal val mutableSnapshot = MutableStateFlow(PosPermissionSnapshot())
    internal var restoredToken: ShopDataScopeToken? = null

    private var localStarted = false
    internal val restoreGate = AppViewModelStore(9)
    private val networkGate = AppViewModelStore(9)
    private val replicaGate = AppViewModelStore(9)
    internal val refreshGeneration = MutableStateFlow(0L)
    val snapshots: StateFlow<PosPermissionSnapshot> = mutableSnapshot.asStateFlow()

    fun clear() {
        synchronized(lock) {
            restoredToken = null
            publish(PosPermissionSnapshot())
            // Bumping the generation makes every in-flight refresh that captured the old value
            // fail isCurrent() and stop.
            refreshGeneration.value += 1L
        }
    }

    suspend fun initializeFromDatabase() {
        withContext(Dispatchers.IO) {
            restoreFromDatabase()
        }
    }

    fun peek(): PosPermissionSnapshot {
        val snapshot = mutableSnapshot.value
        // A snapshot built for another shop scope is never handed out. Callers get an empty one
        // instead.
        return if (snapshot.token == ShopDataScope.captureTokenOrNull()) snapshot else PosPermissionSnapshot()
    }

    fun publish(snapshot: PosPermissionSnapshot) {
        // Index every staff account under each permission key granted by its role.
        val accountsByPermission = LinkedHashMap<String, MutableList<PosStaffAccount>>()
        for (account in snapshot.accountsById.values) {
            // An account whose role has no permission entry is left out of the index.
            for (permission in snapshot.roles[account.roleId].orEmpty()) {
                accountsByPermission.getOrPut(permission) { ArrayList() }.add(account)
            }
        }
        val indexed = snapshot.copy(
            approversByPermission = accountsByPermission.mapValues { (_, accounts) -> accounts.toList() },
        )
        // The revision grows on every publish, so each publish emits a distinct value even when
        // the content is equal.
        mutableSnapshot.value = indexed.copy(
            revision = mutableSnapshot.value.revision + 1L,
        )
    }

    /**
     * Replaces the staff accounts that the permission snapshot of [token] indexes (the shop's
     * available employees); a snapshot published for another scope is not carried over.
     */
    fun replaceStaffAccounts(token: ShopDataScopeToken, accounts: List<PosStaffAccount>) {
        synchronized(lock) {
            ShopDataScope.requireUnchanged(token)
            val current = mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token = token)
            publish(current.copy(accountsById = accounts.associateBy { it.id }))
        }
    }

    private fun publishRemoteConfirmedIsCurrent(
        validateOrigin: () -> Unit,
        generation: Long,
        token: ShopDataScopeToken,
    ): Boolean {
        validateOrigin()
        // Unlike isCurrent() in refreshRoles, this requires remote authority.
        return refreshGeneration.value == generation &&
            ShopDataScope.captureTokenOrNull() == token &&
            OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY
    }

    internal suspend fun refreshOnMaster(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): Boolean? {
        validateOrigin()
        RolePermissionCommands.requireMaster(token)
        // Without an access token this returns false with no network call.
        val accessToken = CoreAccessTokenStore.accessTokenState.value ?: return false
        // The generation is read before the exclusive section, so a clear() in between makes this
        // refresh report not current.
        val generation = refreshGeneration.value
        return networkGate.runExclusive(Triple(token, accessToken, generation)) {
            validateOrigin()
            refreshRoles(accessToken, token, generation, true, validateOrigin)
        }
    }

    suspend fun refreshRoles(
        accessToken: String,
        token: ShopDataScopeToken,
        generation: Long,
        retryWhenEmpty: Boolean,
        validateOrigin: () -> Unit,
    ): Boolean {
        // The refresh only counts while generation, access token, shop scope and local authority are unchanged.
        fun isCurrent(): Boolean {
            validateOrigin()
            return refreshGeneration.value == generation &&
                CoreAccessTokenStore.accessTokenState.value == accessToken &&
                ShopDataScope.captureTokenOrNull() == token &&
                OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY
        }

        fun updateIfCurrent(update: () -> Unit) {
            ShopDataScope.withUnchanged(token) {
                if (isCurrent()) update()
            }
        }

        try {
            initializeFromDatabase()
            val service = CoreNetwork.createService(
                PosRolePermissionApiService::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            val snapshot = peek()
            // This is null when retryWhenEmpty is false or no role ids are confirmed yet. Null
            // means the role list must be fetched first.
            val initialMissing: Set<String>? =
                if (retryWhenEmpty) snapshot.confirmedRoleIds?.minus(snapshot.roles.keys) else null
            // Every confirmed role already has permissions, so there is nothing to load.
            if (initialMissing != null && initialMissing.isEmpty()) {
                return isCurrent()
            }
            var missingRoleIds: Set<String>? = initialMissing
            val roleLoadFailed = AtomicBoolean()
            var attempt = 0
            while (true) {
                if (!isCurrent()) return false
                // The post-increment lets passes 0, 1 and 2 run, which is three passes. The delay
                // at the loop end is skipped after the last pass.
                if (attempt++ >= RETRY_COUNT) return false
                coroutineContext.ensureActive()
                if (!isCurrent()) return false
                updateIfCurrent { publish(mutableSnapshot.value.copy(replicationComplete = true)) }
                if (missingRoleIds == null) {
                    try {
                        CoreLogger.i(TAG, "加载 App 角色列表 shopId=${token.shopId} generation=$generation")
                        val roleIds = DpKt.parsePosRoleIds(awaitNetworkText(service.listRoles()))
                        if (!isCurrent()) return false
                        val stillCurrent: () -> Boolean = ::isCurrent
                        CoreDatabaseManager.getDatabase().runInTransaction {
                            // This is re-checked inside the transaction so ids are not written
                            // after the scope or generation moved on.
                            if (ShopDataScope.captureTokenOrNull() == token && stillCurrent()) {
                                CoreDatabaseManager.getDatabase().posRolePermissionDao()
                                    .replaceRoleIds(token.shopId, roleIds)
                            }
                        }
                        missingRoleIds = roleIds
                        updateIfCurrent { publish(mutableSnapshot.value.copy(confirmedRoleIds = roleIds)) }
                        RolePermissionCommands.requestPublicationRecovery(token)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e(
                            TAG,
                            "App 角色列表加载失败 shopId=${token.shopId}",
                            error,
                        )
                        // A non-retryable failure ends the refresh. A retryable one falls through
                        // to loadRolePermissions with missingRoleIds still null.
                        if (!canRetryBackendProjectionFailure(error)) return false
                    }
                }
                val pending = missingRoleIds
                val remaining = coroutineScope {
                    loadRolePermissions(service, token, pending, roleLoadFailed, ::isCurrent)
                }
                // While the role list has never loaded, the result is ignored and missingRoleIds
                // stays null, so the next pass fetches the list again.
                if (missingRoleIds != null) {
                    missingRoleIds = remaining
                }
                updateIfCurrent { publish(mutableSnapshot.value) }
                val stillMissing = missingRoleIds
                if (stillMissing != null && stillMissing.isEmpty()) {
                    // This succeeds only if no role load failed in any pass, because
                    // roleLoadFailed is never reset.
                    return isCurrent() && !roleLoadFailed.get()
                }
                if (attempt < RETRY_COUNT) delay(RETRY_DELAY_MS)
            }
        } finally {
            synchronized(lock) {
                if (
                    refreshGeneration.value == generation &&
                    CoreAccessTokenStore.accessTokenState.value == accessToken
                ) {
                    val current = mutableSnapshot.value
                    if (current.token == token) {
                        publish(current.copy(replicationComplete = false))
                    }
                }
            }
            if (isCurrent()) {
                RolePermissionCommands.requestPublicationRecovery(token)
            }
        }
    }
}
