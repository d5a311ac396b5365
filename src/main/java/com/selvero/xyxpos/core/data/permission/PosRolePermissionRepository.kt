/*
 * Keeps one process-wide permission snapshot for the current shop scope. The snapshot holds
 * role-to-permission-code maps, the confirmed role id list, and staff accounts indexed by the
 * permissions their role grants. It is restored from the database key-value cache whenever the
 * shop binding changes. refreshRoles refreshes it from the backend: it lists the roles, loads each
 * role's menu codes concurrently, caches them and publishes them. Within this object every
 * snapshot write happens under lock through publish. refreshGeneration, bumped by clear(), and the
 * scope token let running restores and refreshes see that their result is stale and drop it.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.member.canRetryBackendProjectionFailure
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
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.alibaba.fastjson.JSON
import java.util.concurrent.Callable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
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
    /**
     * SupervisorJob keeps a failed child from cancelling the scope; startLocal launches the only
     * coroutine here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("PosRolePermissionRepository"))
    /**
     * refreshRoles runs at most RETRY_COUNT rounds and waits RETRY_DELAY_MS only between rounds: 3
     * rounds, at most 2 waits of 5 s.
     */
    private const val RETRY_DELAY_MS = 5_000L
    private const val RETRY_COUNT = 3

    /**
     * Guards localStarted, restoredToken and every read-modify-publish of the snapshot, so a check
     * against the generation and the publish that follows cannot be split by clear().
     */
    internal val lock = Any()
    internal val mutableSnapshot = MutableStateFlow(PosPermissionSnapshot())
    /**
     * Token whose cached permissions were last applied; restoreFromDatabase skips a token equal to
     * it, and clear() resets it so the next restore reads the database again.
     */
    internal var restoredToken: ShopDataScopeToken? = null

    private var localStarted = false
    /**
     * Restores run through restoreGate.runExclusive keyed by the scope token; a later run for an
     * already restored token returns without reading.
     */
    internal val restoreGate = AppViewModelStore(9)
    private val networkGate = AppViewModelStore(9)
    private val replicaGate = AppViewModelStore(9)
    /**
     * Bumped only by clear(); restores and refreshes capture it first and discard their work once
     * it has moved.
     */
    internal val refreshGeneration = MutableStateFlow(0L)
    val snapshots: StateFlow<PosPermissionSnapshot> = mutableSnapshot.asStateFlow()

    /**
     * The reset and the generation bump share one lock block, so a restore or refresh holding the
     * old generation cannot republish data after the clear.
     */
    fun clear() {
        synchronized(lock) {
            restoredToken = null
            publish(PosPermissionSnapshot())
            refreshGeneration.value += 1L
        }
    }

    /**
     * Moves the transactional read to IO and suspends until it ends; startLocal calls it per
     * binding generation and refreshRoles calls it before each refresh.
     */
    suspend fun initializeFromDatabase() {
        withContext(Dispatchers.IO) {
            restoreFromDatabase()
        }
    }

    /**
     * Starts, once per process, the local restore: every binding generation restores the
     * permissions of the then current shop from the database.
     */
    fun startLocal() {
        synchronized(lock) {
            // Check-and-set under lock, so concurrent callers start a single collector.
            if (localStarted) return
            localStarted = true
        }
        scope.launch {
            ShopDataScope.bindingGenerationState.collectLatestIsolated {
                try {
                    initializeFromDatabase()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(TAG, "本地权限恢复失败", error)
                }
            }
        }
    }

    /**
     * Publishes the cached permissions of the current shop once per scope token; a restore that
     * ran for the token already, or a clear() meanwhile, publishes nothing.
     */
    private suspend fun restoreFromDatabase() {
        // With no shop scope captured, nothing is restored.
        val token = ShopDataScope.captureTokenOrNull() ?: return
        restoreGate.runExclusive(token) {
            // The generation is read under the same lock as the restoredToken check, so a clear()
            // after this point makes applyConfirmedProjection drop the result.
            val generation = synchronized(lock) {
                if (restoredToken == token) return@runExclusive
                refreshGeneration.value
            }
            val confirmed = CoreDatabaseManager.database.runInTransaction(
                Callable { readConfirmedRolePermissions(token) },
            )
            ShopDataScope.withUnchanged(token) {
                applyConfirmedProjection(generation, confirmed, token)
            }
        }
    }

    /**
     * The cached role permissions of [token]'s shop: every cached role, and every confirmed role
     * (null permissions while not loaded); confirmedRoleIds is null when no list was confirmed.
     * Callers run it inside a transaction.
     */
    fun readConfirmedRolePermissions(token: ShopDataScopeToken): ConfirmedRolePermissions {
        ShopDataScope.requireUnchanged(token)
        val rows = CoreDatabaseManager.database.coreKeyValueDao()
            .getByKeyPrefix(RolePermissionCacheContract.prefix(token.shopId))
        val listKey = RolePermissionCacheContract.listKey(token.shopId)
        // The list row holds a JSON array of role ids kept as strings in order: "[3,7]" gives
        // {"3","7"}.
        val confirmed = rows.firstOrNull { it.key == listKey }?.let { row ->
            JSON.parseArray(row.value).mapTo(LinkedHashSet()) { it.toString() }
        }
        val roles = LinkedHashMap<String, Set<String>?>()
        // Listed roles start as null and role rows overwrite them. With list {"3","7"} and a row
        // for role 3 with ["A","B"], the result is {"3"→{A,B}, "7"→null}. Cached roles missing
        // from the list are still added.
        confirmed?.forEach { roles[it] = null }
        rows.filter { it.key != listKey }.forEach { row ->
            val payload = JSON.parseObject(row.value)
            // The map key comes from the payload's roleId, not from the row key.
            roles[payload.getLong("roleId").toString()] =
                payload.getJSONArray("permissions").mapTo(LinkedHashSet()) { it.toString() }
        }
        ShopDataScope.requireUnchanged(token)
        return ConfirmedRolePermissions(roles, confirmed)
    }

    /**
     * Publishes [confirmed] as the permission snapshot of [token] unless a clear() moved the
     * generation on since [generation] was read; marks the token restored.
     */
    fun applyConfirmedProjection(generation: Long, confirmed: ConfirmedRolePermissions, token: ShopDataScopeToken) {
        synchronized(lock) {
            if (refreshGeneration.value != generation) return
            val roles = LinkedHashMap<Long, Set<String>>()
            // Roles that are listed but not loaded are dropped. {"3"→{A,B},"7"→null} publishes
            // roles {3→{A,B}} with confirmedRoleIds {3,7}, which refreshRoles later reads as
            // missing {7}.
            confirmed.roles.forEach { (roleId, permissions) ->
                if (permissions != null) roles[roleId.toLong()] = permissions
            }
            // Other fields, such as staff accounts, survive only from a snapshot of the same
            // token; the roles map is replaced whole.
            val current = mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token)
            publish(
                current.copy(
                    roles = roles,
                    confirmedRoleIds = confirmed.confirmedRoleIds?.mapTo(LinkedHashSet()) { it.toLong() },
                ),
            )
            // Set only after a publish; a stale generation returns earlier, so a later restore
            // tries the same token again.
            restoredToken = token
        }
    }

    /** Role ids of the backend's role list (data: [{roleId, ...}]). */
    private fun parsePosRoleIds(raw: String): Set<Long> =
        requireSuccess(raw).body.getJSONArray("data").orEmpty().mapTo(LinkedHashSet()) { item ->
            (item as com.alibaba.fastjson.JSONObject).getLong("roleId")
        }

    /**
     * Loads the menu codes of each role in [roleIds] at the same time; each loaded role is cached
     * and published at once. Returns the roles still missing (a failed load also sets
     * [roleLoadFailed]); no role list yet (null) loads nothing.
     */
    private suspend fun kotlinx.coroutines.CoroutineScope.loadRolePermissions(
        service: PosRolePermissionApiService,
        token: ShopDataScopeToken,
        roleIds: Set<Long>?,
        roleLoadFailed: AtomicBoolean,
        isCurrent: () -> Boolean,
    ): Set<Long> {
        val pending = roleIds ?: return emptySet()
        // Each role loads in its own async child of the caller's coroutineScope. Ordinary
        // exceptions are caught per role, so one failure does not cancel its siblings;
        // cancellation is rethrown.
        val loaded = pending.map { roleId ->
            async {
                try {
                    val body = requireSuccess(service.getRoleMenu(roleId).awaitNetworkText()).body
                    // Items without a code or with a blank code are dropped.
                    val codes = body.getJSONArray("data").orEmpty().mapNotNullTo(LinkedHashSet()) { item ->
                        (item as com.alibaba.fastjson.JSONObject).getString("code")?.takeIf(String::isNotBlank)
                    }
                    // A result that arrives after the refresh stopped being current is neither
                    // cached nor counted, so the role stays pending.
                    if (!isCurrent()) return@async null
                    CoreDatabaseManager.database.runInTransaction {
                        ShopDataScope.requireUnchanged(token)
                        // The cache sync gets only this role's codes and no role list.
                        PosRolePermissionCacheSync(null, linkedMapOf(roleId to codes), token).invoke()
                    }
                    ShopDataScope.withUnchanged(token) {
                        synchronized(lock) {
                            // Checked again under lock, since currency may have changed during the
                            // cache write.
                            if (isCurrent()) {
                                val current = mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token)
                                publish(current.copy(roles = current.roles + (roleId to codes)))
                            }
                        }
                    }
                    // Counts as loaded once cached, even if the publish above was skipped.
                    roleId
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    roleLoadFailed.set(true)
                    CoreLogger.e(TAG, "App 角色权限加载失败 shopId=${token.shopId} roleId=$roleId", error)
                    null
                }
            }
        }.awaitAll().filterNotNull().toSet()
        // For pending {3,7,9} where role 7 fails, {7} is returned.
        return pending - loaded
    }

    fun peek(): PosPermissionSnapshot {
        val snapshot = mutableSnapshot.value
        // A snapshot of another scope is never returned; callers get an empty default instead.
        return if (snapshot.token == ShopDataScope.captureTokenOrNull()) snapshot else PosPermissionSnapshot()
    }

    fun publish(snapshot: PosPermissionSnapshot) {
        // Index every staff account under each permission key granted by its role.
        val accountsByPermission = LinkedHashMap<String, MutableList<PosStaffAccount>>()
        for (account in snapshot.accountsById.values) {
            // With a in role 3, b in role 7 and roles {3→{A,B}, 7→{B}}, the index is A→[a],
            // B→[a,b]; accounts whose role has no entry are indexed nowhere.
            for (permission in snapshot.roles[account.roleId].orEmpty()) {
                accountsByPermission.getOrPut(permission) { ArrayList() }.add(account)
            }
        }
        val indexed = snapshot.copy(
            approversByPermission = accountsByPermission.mapValues { (_, accounts) -> accounts.toList() },
        )
        // The revision is taken from the stored value, not from the argument, so every publish,
        // including clear()'s fresh snapshot, raises it by one.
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
        val accessToken = CoreAccessTokenStore.accessTokenState.value ?: return false
        val generation = refreshGeneration.value
        return networkGate.runExclusive(Triple(token, accessToken, generation)) {
            validateOrigin()
            refreshRoles(accessToken, token, generation, true, validateOrigin)
        }
    }

    /**
     * Returns true only if every confirmed role ends up loaded, no role load failed in any round,
     * and the refresh is still current. Staleness, exhausted rounds or a non-retryable list
     * failure return false.
     */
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
                synchronized(lock) {
                    if (isCurrent()) update()
                }
            }
        }

        try {
            // Restoring first lets peek() see the cached roles, so the missing set can be
            // computed.
            initializeFromDatabase()
            val service = CoreNetwork.createService(
                PosRolePermissionApiService::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            val snapshot = peek()
            // With confirmed {3,7} and loaded {3}, only role 7 is fetched and the list is not
            // requested. Null, meaning no confirmed list or retryWhenEmpty false, forces a list
            // fetch.
            val initialMissing: Set<Long>? =
                if (retryWhenEmpty) snapshot.confirmedRoleIds?.minus(snapshot.roles.keys) else null
            // Everything is already cached, so no network call is made.
            if (initialMissing != null && initialMissing.isEmpty()) {
                return isCurrent()
            }
            var missingRoleIds: Set<Long>? = initialMissing
            val roleLoadFailed = AtomicBoolean()
            var attempt = 0
            while (true) {
                if (!isCurrent()) return false
                // Post-increment lets rounds 0, 1 and 2 run; the fourth check returns false.
                if (attempt++ >= RETRY_COUNT) return false
                coroutineContext.ensureActive()
                if (!isCurrent()) return false
                // Cleared again in the finally block.
                updateIfCurrent { publish(mutableSnapshot.value.copy(refreshing = true)) }
                if (missingRoleIds == null) {
                    try {
                        CoreLogger.i(TAG, "加载 App 角色列表 shopId=${token.shopId} generation=$generation")
                        val roleIds = parsePosRoleIds(service.listRoles().awaitNetworkText())
                        if (!isCurrent()) return false
                        val stillCurrent: () -> Boolean = ::isCurrent
                        CoreDatabaseManager.getDatabase().runInTransaction {
                            // The role list alone, with an empty role map, is cached only while
                            // the scope and the refresh are still current.
                            if (ShopDataScope.captureTokenOrNull() == token && stillCurrent()) {
                                PosRolePermissionCacheSync(roleIds, LinkedHashMap(), token).invoke()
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
                        // A retryable failure leaves missingRoleIds null, so the next round
                        // fetches the list again and loadRolePermissions loads nothing in this
                        // round.
                        if (!canRetryBackendProjectionFailure(error)) return false
                    }
                }
                val pending = missingRoleIds
                val remaining = coroutineScope {
                    loadRolePermissions(service, token, pending, roleLoadFailed, ::isCurrent)
                }
                // Without a known list the empty remainder must not be read as "all loaded".
                if (missingRoleIds != null) {
                    missingRoleIds = remaining
                }
                // Republishing the unchanged snapshot rebuilds the approver index and bumps the
                // revision.
                updateIfCurrent { publish(mutableSnapshot.value) }
                val stillMissing = missingRoleIds
                if (stillMissing != null && stillMissing.isEmpty()) {
                    // roleLoadFailed is never reset, so a failure in an earlier round yields false
                    // even after a later round loads that role.
                    return isCurrent() && !roleLoadFailed.get()
                }
                // No wait follows the final round.
                if (attempt < RETRY_COUNT) delay(RETRY_DELAY_MS)
            }
        } finally {
            synchronized(lock) {
                // Clears refreshing when the generation and access token are unchanged and the
                // snapshot belongs to this token; unlike isCurrent, the authority mode is not
                // checked.
                if (
                    refreshGeneration.value == generation &&
                    CoreAccessTokenStore.accessTokenState.value == accessToken
                ) {
                    val current = mutableSnapshot.value
                    if (current.token == token) {
                        publish(current.copy(refreshing = false))
                    }
                }
            }
            if (isCurrent()) {
                RolePermissionCommands.requestPublicationRecovery(token)
            }
        }
    }
}
