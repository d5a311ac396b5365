/*
 * Keeps the logged-in staff member and the shop's login staff list, each tied to the current shop,
 * in memory and in the shop-scoped key-value table. mutableLoginSession holds the live session and
 * currentLoginSessionGeneration counts every change to it. Writers read the generation first and
 * drop their write if it has moved, so a clear or a new login always beats a slower write.
 * loginPersistenceMutex puts key-value writes in a single line, and loginAccountsLoadMutex does
 * the same for account loads. Account data comes from employee rows through
 * replaceLoginStaffAccountsFromAuthoritativeEmployees, which also feeds role permissions and the
 * top-bar avatar.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PosStaffSession {

    /**
     * Set to the new session id by publishLoginSessionInMemory only when that call had to add the
     * logged-in account to the cache, and reset to null by clearCurrentLoginSessionCache.
     */
    @Volatile
    var accountSnapshotPendingSessionId: String? = null

    // Bumped whenever the in-memory login session changes, so pending writes can detect staleness.
    var currentLoginSessionGeneration: Long = 0L

    /**
     * True only after publishLoginSessionInMemory in this process; publishTopBarAvatar does
     * nothing while it is false.
     */
    @Volatile
    var loginEstablishedInProcess: Boolean = false

    @Volatile
    var loginStaffAccountsCacheReady: Boolean = false

    @Volatile
    var loginStaffAccountsToken: ShopDataScopeToken? = null

    /**
     * Guards mutableLoginSession, the generation counter and the account-cache update in
     * publishLoginSessionInMemory, so they change together.
     */
    val currentLoginSessionLock = Any()
    val loginPersistenceMutex = Mutex()
    val loginAccountsLoadMutex = Mutex()

    @Volatile
    var cachedLoginStaffAccounts: List<PosStaffAccount> = emptyList()

    /**
     * The cached session may belong to another shop; read it through peekCurrentLoginSession to
     * get null after a shop switch.
     */
    val mutableLoginSession = MutableStateFlow<PosStaffLoginSession?>(null)
    val loginSessionState: StateFlow<PosStaffLoginSession?> = mutableLoginSession.asStateFlow()

    // Avatar background / foreground ARGB color pairs.
    val STAFF_COLOR_PALETTE: List<Pair<Long, Long>> = listOf(
        Pair(0xFFF6C4B0, 0xFF7F5447),
        Pair(0xFF97B9D4, 0xFF3D495B),
        Pair(0xFFF6D8A2, 0xFF7A6550),
        Pair(0xFFDCC6A2, 0xFF6A554D),
        Pair(0xFFF5D9C9, 0xFF7B5A50)
    )

    /**
     * Placeholder with id 0, a blank name and "--" avatar text; ensureCurrentStaff never persists
     * it because its name is blank.
     */
    val EMPTY_STAFF = PosStaffAccount(
        0L, "", "--", "", 0xFFF6C4B0, 0xFF7F5447, null, "", "", "", null
    )

    /**
     * Bumping the generation makes pending writes in ensureCurrentStaff, ensureCurrentLoginSession
     * and saveCurrentStaff give up when they compare their starting value.
     */
    fun clearCurrentLoginSessionCache() {
        synchronized(currentLoginSessionLock) {
            mutableLoginSession.value = null
            currentLoginSessionGeneration += 1L
            accountSnapshotPendingSessionId = null
            loginEstablishedInProcess = false
        }
    }

    /**
     * Bumps clearRevision under the codec's snapshotLock before dropping the shared snapshot, then
     * resets this object's copy, so no old list stays readable for any token.
     */
    fun clearLoginStaffAccountsCache() {
        PosRolePermissionRepository.clear()
        synchronized(StaffLoginMessageCodec.snapshotLock) {
            StaffLoginMessageCodec.clearRevision += 1L
            StaffLoginMessageCodec.memorySnapshot = null
        }
        cachedLoginStaffAccounts = emptyList()
        loginStaffAccountsToken = null
        loginStaffAccountsCacheReady = false
    }

    /**
     * Order matters: loadCurrentLoginSession reads the values by index as id, serial number,
     * device name, start time.
     */
    fun currentLoginSessionKeys(): List<String> = listOf(
        scopedKey("pos.current_staff_session_id"),
        scopedKey("pos.current_staff_session_sn"),
        scopedKey("pos.current_staff_session_device_name"),
        scopedKey("pos.current_staff_session_started_at")
    )

    /**
     * Returns the cached list only if it was built for the current shop token; if the cache is not
     * ready and that list is empty, it falls back to the codec's memory snapshot for the same
     * token, else to an empty list.
     */
    fun getLoginStaffAccounts(): List<PosStaffAccount> {
        val token = ShopDataScope.captureTokenOrNull() ?: return emptyList()
        val cached = cachedLoginStaffAccounts.takeIf { loginStaffAccountsToken == token } ?: emptyList()
        if (isLoginStaffAccountsCacheReady() || cached.isNotEmpty()) {
            return cached
        }
        return StaffLoginMessageCodec.memorySnapshot
            ?.takeIf { it.first == token }
            ?.second
            ?: emptyList()
    }

    fun isLoginEstablishedInCurrentProcess(): Boolean =
        loginEstablishedInProcess && peekCurrentLoginSession() != null

    /**
     * Ready means the flag is set and the cache's token equals the current one, so a shop change
     * makes it false without clearing anything.
     */
    fun isLoginStaffAccountsCacheReady(): Boolean {
        val token = ShopDataScope.captureTokenOrNull()
        return token != null && loginStaffAccountsCacheReady && loginStaffAccountsToken == token
    }

    /**
     * Uses the in-memory session when it fits the current shop; otherwise rebuilds one from the
     * stored staff identity plus the four session keys, and returns null when either is missing.
     */
    suspend fun loadCurrentLoginSession(): PosStaffLoginSession? {
        peekCurrentLoginSession()?.let { return it }
        val shopTokenAtStart = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            val database = CoreDatabaseManager.getDatabase()
            val identity = loadCurrentStaffIdentitySnapshot(database, shopTokenAtStart)
                ?: return@withContext null
            // Reads all four keys in one query and maps them back in key order, so a missing row
            // becomes null at its index.
            val sessionValues = ShopDataScope.withUnchanged(shopTokenAtStart) {
                val keys = currentLoginSessionKeys()
                val entities = database.coreKeyValueDao().getByKeys(keys).associateBy { it.key }
                keys.map { key -> entities[key]?.value }
            }
            // A blank or missing session id means no stored session; a missing or non-numeric
            // start time turns into 0.
            val sessionId = sessionValues[0]?.takeIf { it.isNotBlank() } ?: return@withContext null
            PosStaffLoginSession(
                shopTokenAtStart.shopId,
                identity.first,
                identity.second.orEmpty(),
                sessionId,
                sessionValues[1].orEmpty(),
                sessionValues[2].orEmpty(),
                sessionValues[3]?.toLongOrNull() ?: 0L
            )
        }
    }

    /**
     * The mutex stops two loads from rebuilding the cache at once; without forceRefresh a ready
     * cache is returned with no database read.
     */
    suspend fun loadLoginStaffAccounts(forceRefresh: Boolean): List<PosStaffAccount> {
        loginAccountsLoadMutex.withLock {
            if (!forceRefresh && isLoginStaffAccountsCacheReady()) {
                return getLoginStaffAccounts()
            }
            val shopTokenAtStart = ShopDataScope.captureToken()
            return withContext(Dispatchers.IO) {
                runCatching {
                    val fromPersisted = loadLoginStaffAccountsFromDatabase(shopTokenAtStart)
                    // Checked after the read, so a list built while the shop was changing is not
                    // returned.
                    ShopDataScope.requireUnchanged(shopTokenAtStart)
                    fromPersisted
                }.getOrElse {
                    // A forced refresh passes the error on; a normal load falls back to any cached
                    // accounts and only fails when there are none.
                    if (forceRefresh) {
                        throw it
                    }
                    val fromCache = getLoginStaffAccounts()
                    if (fromCache.isNotEmpty()) {
                        fromCache
                    } else {
                        throw IllegalStateException("员工列表读取失败，未读取到员工账号", it)
                    }
                }
            }
        }
    }

    /**
     * With no current staff, it stores the first cached login account as the current staff and
     * returns that first account, or EMPTY_STAFF when the list is empty.
     */
    suspend fun ensureCurrentStaff(): PosStaffAccount {
        loadCurrentStaff()?.let { return it }

        val defaultStaff = getLoginStaffAccounts().firstOrNull() ?: EMPTY_STAFF
        val shopTokenAtStart = ShopDataScope.captureToken()
        val generationAtStart = synchronized(currentLoginSessionLock) { currentLoginSessionGeneration }
        withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(shopTokenAtStart)
            val trimmedName = defaultStaff.name.trim()
            // Skips the write for a blank or "--" name, which covers EMPTY_STAFF.
            if (trimmedName.isBlank() || trimmedName == "--") {
                return@withContext
            }
            // Builds the keys while the start token still holds, so they carry the shop that was
            // current when the call began.
            val entities = ShopDataScope.withUnchanged(shopTokenAtStart) {
                listOf(
                    CoreKeyValueEntity(scopedKey("pos.current_staff_id"), defaultStaff.id.toString()),
                    CoreKeyValueEntity(scopedKey("pos.current_staff_name"), defaultStaff.name)
                )
            }
            loginPersistenceMutex.withLock {
                // A login or clear after generationAtStart means this default choice is stale, so
                // nothing is written.
                synchronized(currentLoginSessionLock) {
                    if (currentLoginSessionGeneration != generationAtStart) return@withContext
                }
                val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
                entities.forEach { entity ->
                    dao.upsert(entity)
                }
            }
        }
        return getLoginStaffAccounts().firstOrNull() ?: EMPTY_STAFF
    }

    /**
     * Returns the stored session, rewriting its serial number and device name when they differ, or
     * else creates and stores a new session for the current staff.
     */
    suspend fun ensureCurrentLoginSession(
        currentSn: String,
        currentDeviceName: String
    ): PosStaffLoginSession? {
        val shopTokenAtStart = ShopDataScope.captureToken()
        val generationAtStart = synchronized(currentLoginSessionLock) { currentLoginSessionGeneration }
        val persisted = loadCurrentLoginSession()
        ShopDataScope.requireUnchanged(shopTokenAtStart)
        if (persisted != null) {
            // Same device: nothing to write.
            if (persisted.sn == currentSn && persisted.deviceName == currentDeviceName) {
                return persisted
            }
            val updated = PosStaffLoginSession(
                shopId = persisted.shopId,
                staffId = persisted.staffId,
                staffName = persisted.staffName,
                sessionId = persisted.sessionId,
                sn = currentSn,
                deviceName = currentDeviceName,
                startedAtMillis = persisted.startedAtMillis
            )
            return withContext(Dispatchers.IO) {
                loginPersistenceMutex.withLock {
                    ShopDataScope.requireUnchanged(shopTokenAtStart)
                    val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
                    toPersistenceEntities(updated).forEach { entity ->
                        dao.upsert(entity)
                    }
                    // Swaps the in-memory session only if it is still the one read above, so a
                    // newer login is not replaced by this update.
                    synchronized(currentLoginSessionLock) {
                        if (getCachedCurrentLoginSession() == persisted) {
                            mutableLoginSession.value = updated
                        }
                    }
                    updated
                }
            }
        }
        // Another login or clear happened during the read; its session wins over creating a new
        // one.
        synchronized(currentLoginSessionLock) {
            if (currentLoginSessionGeneration != generationAtStart) return getCachedCurrentLoginSession()
        }

        val staff = loadCurrentStaff() ?: return null
        val created = ShopDataScope.withUnchanged(shopTokenAtStart) {
            // The generation is checked again under the lock because loadCurrentStaff suspends in
            // between; on a mismatch the session that won is returned.
            synchronized(currentLoginSessionLock) {
                if (currentLoginSessionGeneration != generationAtStart) {
                    null
                } else {
                    publishLoginSessionInMemory(staff, currentSn, currentDeviceName)
                }
            }
        } ?: return peekCurrentLoginSession()

        val persistShopToken = ShopDataScope.captureToken()
        // Stops persistence if the shop changed between publishing and writing, since the keys
        // would then be scoped to a different shop.
        require(persistShopToken.shopId == created.shopId)
        withContext(Dispatchers.IO) {
            loginPersistenceMutex.withLock {
                ShopDataScope.requireUnchanged(persistShopToken)
                val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
                toPersistenceEntities(created).forEach { entity ->
                    dao.upsert(entity)
                }
            }
        }
        return created
    }

    /**
     * Fast path: a session for this shop plus a matching cached account; otherwise it resolves the
     * stored staff id against the loaded login accounts, and gives null if that id is not among
     * them.
     */
    suspend fun loadCurrentStaff(): PosStaffAccount? {
        peekCurrentLoginSession()?.let { session ->
            getLoginStaffAccounts().firstOrNull { it.id == session.staffId }?.let { return it }
        }
        return withContext(Dispatchers.IO) {
            val shopToken = ShopDataScope.captureToken()
            val staffId = loadCurrentStaffIdentitySnapshot(CoreDatabaseManager.getDatabase(), shopToken)?.first
                ?: return@withContext null
            loadLoginStaffAccounts(false).firstOrNull { it.id == staffId }
        }
    }

    /**
     * Writes the current staff of the recovery source's shop back to the persisted staff keys, so
     * a restart after a missed push finds the staff the session holds. Nothing is written when no
     * staff is known, and a login or clear in between wins over this write.
     */
    suspend fun saveCurrentStaff(source: BackendOrderRecoverySource, database: CoreRoomDatabase) {
        // Keys are built from the source's token shop id in the same "key.shopId" form scopedKey
        // makes, so the write goes to that shop even if a different one is current.
        val token = source.identity.token
        source.requireCurrent()
        val generationAtStart = synchronized(currentLoginSessionLock) { currentLoginSessionGeneration }
        // Returns early with no write when neither the session nor the stored keys give a staff
        // id.
        val (staffId, staffName) = loadCurrentStaffIdentitySnapshot(database, token) ?: return
        val entities = listOfNotNull(
            CoreKeyValueEntity("pos.current_staff_id.${token.shopId}", staffId.toString()),
            staffName?.let { CoreKeyValueEntity("pos.current_staff_name.${token.shopId}", it) }
        )
        loginPersistenceMutex.withLock {
            synchronized(currentLoginSessionLock) {
                if (currentLoginSessionGeneration != generationAtStart) return
            }
            source.requireCurrent()
            ShopDataScope.withUnchanged(token) {
                val dao = database.coreKeyValueDao()
                entities.forEach { dao.upsert(it) }
            }
        }
    }

    /**
     * Returns the staff id and optional name, taking them from a session whose staff id is
     * positive, or else from the shop's stored keys; the token is checked before and after so a
     * shop switch during the read throws instead of returning mixed data.
     */
    internal fun loadCurrentStaffIdentitySnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken
    ): Pair<Long, String?>? {
        val shopId = token.shopId
        ShopDataScope.requireUnchanged(token)
        val session = peekCurrentLoginSession()
        val snapshot = if (session != null && session.staffId > 0L) {
            // A session name that is blank after trimming becomes null, not "".
            session.staffId to session.staffName.trim().takeIf { it.isNotEmpty() }
        } else {
            val staffIdKey = "pos.current_staff_id.$shopId"
            val staffNameKey = "pos.current_staff_name.$shopId"
            val entities = database.coreKeyValueDao()
                .getByKeys(listOf(staffIdKey, staffNameKey))
                .associateBy { it.key }
            // Only a positive numeric id counts; a stored "0" or "abc" gives null, and the whole
            // result is then null even if a name is stored.
            val staffId = entities[staffIdKey]?.value?.toLongOrNull()?.takeIf { it > 0L }
            val staffName = entities[staffNameKey]?.value?.takeIf { it.isNotBlank() }
            staffId?.let { it to staffName }
        }
        ShopDataScope.requireUnchanged(token)
        return snapshot
    }

    /**
     * The session name wins; otherwise the stored name, and any failure in the lookup gives "".
     */
    internal fun loadCurrentStaffNameSnapshot(): String {
        peekCurrentLoginSession()?.staffName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return runCatching {
            CoreDatabaseManager.getDatabase().coreKeyValueDao()
                .getByKey(scopedKey("pos.current_staff_name"))
                ?.value
                .orEmpty()
                .trim()
        }.getOrDefault("")
    }

    /**
     * Null when no shop is current or the cached session belongs to another shop.
     */
    fun peekCurrentLoginSession(): PosStaffLoginSession? {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return null
        return getCachedCurrentLoginSession()?.takeIf { it.shopId == shopId }
    }

    /**
     * Creates a session whose start time is 0 and makes it current in memory only; callers such as
     * ensureCurrentLoginSession do the persistence.
     */
    fun publishLoginSessionInMemory(
        account: PosStaffAccount,
        sn: String,
        deviceName: String,
        sessionId: String = UUID.randomUUID().toString()
    ): PosStaffLoginSession {
        val shopId = ShopDataScope.requireCurrentShopId()
        val session = PosStaffLoginSession(shopId, account.id, account.name, sessionId, sn, deviceName, 0L)
        val token = ShopDataScope.captureToken()
        require(session.shopId == token.shopId && session.staffId == account.id) {
            "登录会话与当前店铺或员工不匹配"
        }
        // Session, generation and account cache change under one lock, so readers never see a
        // session whose staff is missing from a ready cache.
        synchronized(currentLoginSessionLock) {
            mutableLoginSession.value = session
            currentLoginSessionGeneration += 1L
            loginEstablishedInProcess = true
            val scopedAccounts = cachedLoginStaffAccounts.takeIf { loginStaffAccountsToken == token }
                ?: emptyList()
            // Make sure the logged-in staff is part of the cached login accounts.
            if (scopedAccounts.none { it.id == account.id }) {
                // Example: cached ids [3, 9] and a login by 5 give [3, 5, 9]; a cache for another
                // token counts as empty, so it becomes just [5].
                cachedLoginStaffAccounts = (listOf(account) + scopedAccounts)
                    .distinctBy { it.id }
                    .sortedWith(compareBy { it.id })
                loginStaffAccountsToken = token
                loginStaffAccountsCacheReady = true
                accountSnapshotPendingSessionId = session.sessionId
            }
        }
        return session
    }

    /**
     * Does nothing before a login in this process, or when the staff id is null, 0 or not in the
     * list.
     */
    fun publishTopBarAvatar(accounts: List<PosStaffAccount>, staffId: Long?) {
        if (!loginEstablishedInProcess) return
        val account = staffId
            ?.takeIf { it > 0L }
            ?.let { id -> accounts.firstOrNull { it.id == id } }
            ?: return
        val state = PosTopBarSharedStateStore._state
        state.value = state.value.copy(account.avatarText, account.avatarUrl)
    }

    /**
     * Reads the shop's employees from the local database, the authoritative copy the master-data
     * sync keeps, and publishes the login accounts built from them.
     */
    internal fun loadLoginStaffAccountsFromDatabase(token: ShopDataScopeToken): List<PosStaffAccount> {
        // Reads the employee rows for the token's shop and rebuilds the login accounts from them
        // before returning the cached result.
        val employees = CoreDatabaseManager.getDatabase().employeeUserDao().getAll(token.shopId)
        replaceLoginStaffAccountsFromAuthoritativeEmployees(token, employees)
        return getLoginStaffAccounts()
    }

    /**
     * Rebuilds two lists from the same rows: login accounts for the codec and this cache, and
     * permission accounts for PosRolePermissionRepository.
     */
    internal fun replaceLoginStaffAccountsFromAuthoritativeEmployees(
        token: ShopDataScopeToken,
        employees: List<EmployeeUserEntity>
    ) {
        val shopId = ShopDataScope.requireUnchanged(token)
        val loginEmployees = employees.filter { employee ->
            if (employee.shopId != shopId || !employee.isAvailable) return@filter false
            // Only employees enabled for the POS terminal may log in here.
            val terminalCode = "POS".trim().uppercase(Locale.ROOT)
            if (terminalCode.isBlank()) return@filter false
            // Codes are split on commas, trimmed and upper-cased, so " pos ,KDS" matches; null
            // codes become one empty entry and never match.
            val supportedCodes = (employee.supportTerminalCodes ?: "")
                .split(',')
                .map { it.trim().uppercase(Locale.ROOT) }
            if (supportedCodes.none { it == terminalCode }) return@filter false
            val roleCode = employee.roleCode?.trim() ?: ""
            // A blank or unknown role code allows login; only a known role can block it through
            // staffLoginAllowed.
            val role = if (roleCode.isBlank()) {
                null
            } else {
                EmployeeRoleCode.values().firstOrNull { it.code.equals(roleCode, ignoreCase = true) }
            }
            role?.staffLoginAllowed ?: true
        }
        val loginAccounts = loginEmployees
            .sortedWith(compareBy { it.userId })
            .map { toPosStaffAccount(it) }
        // The codec snapshot and this cache get the same list, so getLoginStaffAccounts gives the
        // same answer from either source.
        StaffLoginMessageCodec.replace(token, loginAccounts)
        cachedLoginStaffAccounts = loginAccounts
        loginStaffAccountsToken = token
        loginStaffAccountsCacheReady = true

        // Permission accounts skip the terminal and role checks but need a positive user id, so
        // they can include staff who cannot log in here.
        val permissionAccounts = employees
            .filter { it.shopId == shopId && it.userId > 0L && it.isAvailable }
            .sortedWith(compareBy { it.userId })
            .map { toPosStaffAccount(it) }
        // Permissions are replaced only while the current shop is still this one.
        val permissionToken = ShopDataScope.captureTokenOrNull()?.takeIf { it.shopId == shopId }
        if (permissionToken != null) {
            ShopDataScope.withUnchanged(permissionToken) {
                PosRolePermissionRepository.replaceStaffAccounts(permissionToken, permissionAccounts)
            }
        }
        publishTopBarAvatar(loginAccounts, peekCurrentLoginSession()?.staffId)
    }

    /**
     * Example: "pos.current_staff_id" with current shop 42 becomes "pos.current_staff_id.42"; it
     * fails if no shop is current.
     */
    fun scopedKey(key: String): String = key + "." + ShopDataScope.requireCurrentShopId()

    /**
     * Writes the staff keys and the four session keys together, so a later loadCurrentLoginSession
     * finds both the identity and the session.
     */
    fun toPersistenceEntities(session: PosStaffLoginSession): List<CoreKeyValueEntity> = listOf(
        CoreKeyValueEntity(scopedKey("pos.current_staff_id"), session.staffId.toString()),
        CoreKeyValueEntity(scopedKey("pos.current_staff_name"), session.staffName),
        CoreKeyValueEntity(scopedKey("pos.current_staff_session_id"), session.sessionId),
        CoreKeyValueEntity(scopedKey("pos.current_staff_session_sn"), session.sn),
        CoreKeyValueEntity(scopedKey("pos.current_staff_session_device_name"), session.deviceName),
        CoreKeyValueEntity(scopedKey("pos.current_staff_session_started_at"), session.startedAtMillis.toString())
    )

    fun toPosStaffAccount(employee: EmployeeUserEntity): PosStaffAccount {
        val username = employee.username
        // Name falls back to nickname, then username, then "", skipping blank values.
        val displayName = employee.name?.takeIf { it.isNotBlank() }
            ?: employee.nickname?.takeIf { it.isNotBlank() }
            ?: username
            ?: ""
        val roleName = employee.roleName?.takeIf { it.isNotBlank() }
            ?: employee.roleCode?.takeIf { it.isNotBlank() }
            ?: ""
        // Pick a stable avatar color from the user id, falling back to the name.
        val colorSeed = employee.userId.takeIf { it > 0L } ?: displayName.hashCode().toLong()
        val (backgroundColor, foregroundColor) =
            STAFF_COLOR_PALETTE[(abs(colorSeed) % STAFF_COLOR_PALETTE.size).toInt()]
        val trimmedName = displayName.trim()
        // Two or more words split on space, dash or underscore give two initials, so "Jean-Luc
        // Picard" becomes "JL"; a single word gives its first two letters upper-cased, so "maria"
        // becomes "MA".
        val avatarText = if (trimmedName.isBlank()) {
            "--"
        } else {
            val parts = trimmedName.split(' ', '-', '_').filter { it.isNotBlank() }
            if (parts.size >= 2) {
                parts.take(2).joinToString("") { part -> part.take(1).uppercase(Locale.ROOT) }
            } else {
                trimmedName.take(2).uppercase(Locale.ROOT)
            }
        }
        val avatarUrl = PosNetworkConfig.resolveImageUrl(employee.avatar)
        return PosStaffAccount(
            employee.userId,
            displayName,
            avatarText,
            roleName,
            backgroundColor,
            foregroundColor,
            avatarUrl,
            username ?: "",
            employee.phone ?: "",
            employee.shortPassword ?: "",
            employee.roleId
        )
    }

    /**
     * Raw cached value with no shop check; peekCurrentLoginSession adds that check.
     */
    fun getCachedCurrentLoginSession(): PosStaffLoginSession? = mutableLoginSession.value
}
