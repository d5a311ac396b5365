/*
 * Keeps the pickup state of a shop (call and collection facts, rules, pickup screens) in step
 * between the device that holds the leader fence and the devices it serves. request is the entry
 * point: a non-leader forwards the operation to its display-source host and waits for the reply,
 * while the leader applies a command, a screen list or an auto-call rule locally and answers with
 * a snapshot. execute and applyRules write inside a Room transaction, append a clock-sequenced
 * PICKUP_FACT message through persist and increment dirty. Together with Room table invalidations
 * and a 30-second age limit, dirty decides when read rebuilds its cached snapshot. Calls made by
 * execute, whether manual or raised by autoCall for newly seen kitchen events, are pushed to
 * eligible terminals and pickup displays by announce.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.sync.pickup.read
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import android.content.Context
import androidx.room.InvalidationTracker
import com.selvero.xyxpos.sync.core.Trace
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupRules
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object PickupSync {
    /**
     * Equality covers all four fields, so a new manager, database or fence makes a different
     * origin; the cached snapshot, source session, published capture and auto-call round are all
     * keyed by it.
     */
    data class Origin(
        val manager: MasterSlaveSyncManager,
        val token: ShopDataScopeToken,
        val db: CoreRoomDatabase,
        val fence: SyncLeaderFenceToken?,
    )

    private const val TAG = "PickupSync"
    /**
     * Prefix of the label given to CoreAppUpdateBusinessWork.track around each write transaction,
     * followed by the token and the database identity hash.
     */
    private const val TOKEN_ISSUE_SCOPE = "shop-transaction"
    /**
     * A cached snapshot older than this is rebuilt even when dirty has not moved.
     */
    private const val SNAPSHOT_CACHE_TTL_MS = 30_000L
    /**
     * The SupervisorJob keeps one failed announcement from cancelling the others launched on this
     * scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("PickupSync"))
    /**
     * Reply id to the deferred awaiting it; entries exist only while requestHost waits.
     */
    internal val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    internal val sequence = AtomicLong()
    /**
     * Origin of the last autoCall round; when it changes, the remembered kitchen events are
     * dropped and the next round only records.
     */
    private var autoOrigin: Origin? = null
    internal var lastApplied = ""
    internal var lastSequence = 0L
    internal var lastRulesOrigin: Origin? = null
    private var lastPublishedOrigin: Origin? = null
    private var lastPublishedCapture = 0L
    private val sourceSessionLock = Any()
    /**
     * Origin and the session number issued for it, read once outside the lock and again inside it.
     */
    @Volatile private var sourceSession: Pair<Origin, Long>? = null
    /**
     * Origin, the dirty version read before building, and the snapshot built for them.
     */
    @Volatile private var cache: Triple<Origin, Long, PickupSnapshot>? = null
    /**
     * Version counter bumped by writes here and by Room table invalidations; any bump makes the
     * cached snapshot stale.
     */
    internal val dirty = AtomicLong()
    /**
     * Completion event key to the nanoTime it was last seen, kept for up to 10 minutes and used
     * only by autoCall.
     */
    private val observedKitchen = LinkedHashMap<String, Long>()
    /**
     * The single invalidation observer and the database it is registered on; read moves it when it
     * meets a different database.
     */
    private var observer: InvalidationTracker.Observer? = null
    private var observedDb: CoreRoomDatabase? = null
    internal var lastRemoteSession = 0L
    internal var started = false
    /**
     * appContext, managerProvider and messages must be assigned before the methods that use them
     * run; reading them earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var appContext: Context
    internal lateinit var managerProvider: () -> MasterSlaveSyncManager?
    internal lateinit var messages: BusinessMessageManager

    /**
     * && binds tighter than ||: a POS always qualifies, a sub device only when its KDS
     * responsibilities include PASS, and every other type never.
     */
    fun canPlayPickupOnTerminal(profile: SyncDeviceProfile): Boolean =
        profile.deviceType == SyncDeviceType.POS ||
            profile.deviceType == SyncDeviceType.SUB_DEVICE &&
            KdsWorkResponsibility.PASS in profile.kdsWorkResponsibilities

    /**
     * Applies at most one change and answers with a snapshot JSON string; a command beats screens,
     * screens beat autoCallRule, and with none of them the call is a plain read.
     */
    suspend fun request(
        requestId: String,
        command: PickupCommand? = null,
        screens: List<PickupScreenConfig>? = null,
        autoCallRule: String? = null
    ): Any? {
        // 店铺范围在切换到 IO 线程之前捕获
        val token = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            // A missing manager fails with the same code as lost leadership.
            val manager = managerProvider() ?: throw IllegalStateException("PICKUP_MASTER_CHANGED")
            // A device that does not hold the leader fence asks the host that serves it.
            if (manager.currentLocalLeaderFenceToken() == null) {
                return@withContext requestHost(manager, token, requestId, command, screens, autoCallRule)
            }
            // The fence is read again here; if it changed since the check above, requireHost in
            // the write paths rejects this origin.
            val origin = Origin(manager, token, CoreDatabaseManager.database, manager.currentLocalLeaderFenceToken())
            when {
                // execute returns a call only for CALL commands; the announcement runs on scope,
                // so the response does not wait for delivery to peers.
                command != null -> execute(origin, command, null)?.let { call ->
                    Trace.launchIsolated(scope) { announce(origin, call) }
                }
                screens != null -> saveScreens(origin, screens)
                autoCallRule != null -> saveAutoRule(origin, autoCallRule)
            }
            // read runs after the change and its dirty bump, so the answer reflects the change.
            response(origin, requestId, read(origin))
        }
    }

    /**
     * Sends the pickup request (PICKUP_REQUEST: the operation, its command, screens or auto-call
     * rule, and the host's fence) to the host serving this device and waits up to 15 seconds for
     * its PICKUP_RESPONSE (PickupSyncHandler completes [pending] by the request id). The host's
     * projection becomes the runtime snapshot; an error reply throws.
     */
    private suspend fun requestHost(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        requestId: String,
        command: PickupCommand?,
        screens: List<PickupScreenConfig>?,
        autoCallRule: String?
    ): String {
        // Only a display-source fence for the captured shop is accepted; a fence of another shop
        // counts as a master change.
        val fence = manager.currentDisplaySourceFenceToken()?.takeIf { it.shopId == token.shopId }
            ?: throw IllegalStateException("PICKUP_MASTER_CHANGED")
        // With no change requested, the caller's requestId is sent as the operation name.
        val operation = when {
            command != null -> "command"
            screens != null -> "screens"
            autoCallRule != null -> "autoRule"
            else -> requestId
        }
        // A fresh id, not requestId, keys the reply in pending.
        val id = UUID.randomUUID().toString()
        val reply = CompletableDeferred<JSONObject>()
        // Registered before dispatch so that a fast reply still finds its deferred; finally
        // removes it on every exit.
        pending[id] = reply
        try {
            val body = JSONObject().apply {
                put("id", id)
                put("operation", operation)
                put("fence", fence)
                command?.let { put("command", JSON.toJSONString(it)) }
                screens?.let { put("screens", JSON.toJSONString(it)) }
                autoCallRule?.let { put("autoRule", it) }
            }.toJSONString()
            messages.dispatch(
                messages.buildMessage(BusinessMessageType.PICKUP_REQUEST, body = body, targetSns = setOf(fence.leaderSn), expectedShopId = token.shopId),
                token,
                database = CoreDatabaseManager.database
            )
            // An unanswered request fails like an error reply (a timeout is no cancellation of the caller).
            val answer = withTimeoutOrNull(15_000L) { reply.await() } ?: throw IllegalStateException("PICKUP_HOST_TIMEOUT")
            // A non-null error field is rethrown with the host's message unchanged.
            answer.getString("error")?.let { throw IllegalStateException(it) }
            val snapshot = PickupJson.snapshot(answer.getString("snapshot"))
            // After the wait, the shop scope, the manager instance and the fence must all be
            // unchanged, or an exception is thrown before the snapshot is published.
            ShopDataScope.requireUnchanged(token)
            check(managerProvider() === manager && manager.currentDisplaySourceFenceToken() == fence) { "PICKUP_MASTER_CHANGED" }
            PickupRuntime.publish(snapshot)
            return answer.toJSONString()
        } finally {
            pending.remove(id)
        }
    }

    /**
     * Plays the call locally first, then sends it to same-shop business peers: ad displays only
     * when their effective PICKUP config is enabled or voiced, and other devices as
     * canPlayPickupOnTerminal decides.
     */
    internal fun announce(origin: Origin, call: PickupCall) {
        requireHost(origin)
        PickupRuntime.called(call)
        val db = origin.db
        val token = origin.token
        val screenConfigs = read(db, token)
        val businessPeers = origin.manager.businessPeers
        val targets = businessPeers.map { it.profile }.filter { profile ->
            profile.shopId == token.shopId && when (profile.deviceType) {
                SyncDeviceType.AD_DISPLAY -> {
                    val config = screenConfigs.effective(CdsScreenPurpose.PICKUP, profile.sn)
                    config != null && (config.enabled || config.voice)
                }
                else -> canPlayPickupOnTerminal(profile)
            }
        }.map { it.sn }
        CoreLogger.i(TAG, "实时叫号开始 call=$call targets=$targets peers=$businessPeers")
        // distinct keeps a peer listed twice from receiving the call twice.
        for (target in targets.distinct()) {
            try {
                val body = JSONObject().apply {
                    put("fence", origin.fence)
                    put("call", call)
                    // Each body carries the host fence and the source session number alongside the
                    // call.
                    put("session", sourceSession(origin))
                }.toJSONString()
                send(origin, BusinessMessageType.PICKUP_CALL, body, target)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "实时叫号未投递 target=$target call=$call", error)
            }
        }
    }

    /**
     * Records every completion event key of the snapshot, then calls orders whose keys include one
     * not seen before this round. Example: keys e1,e2 with only e1 seen before qualify when the
     * order is uncollected, has completed dishes, had a kitchen completion within 15 s and the
     * rule allows it.
     */
    internal fun autoCall(snapshot: PickupSnapshot, origin: Origin) {
        val orders = snapshot.orders
        val db = origin.db
        val token = origin.token
        val shopId = token.shopId
        val storedRules = db.coreKeyValueDao().getByKey("pickup_rules:$shopId")?.value?.let { value ->
            PickupJson.rules(value).also { rules ->
                require(rules.deptId == shopId)
                ShopDataScope.requireUnchanged(token)
            }
        }
        // Without stored rules the round returns before recording anything, so autoOrigin and
        // observedKitchen stay untouched.
        if (storedRules == null) return
        val nanoTime = System.nanoTime()
        // A different origin drops all remembered events, and the same check further down makes
        // this round record-only.
        if (autoOrigin != origin) observedKitchen.clear()
        // Entries not refreshed for more than 10 minutes are forgotten, so a key that reappears
        // after that counts as new again.
        observedKitchen.entries.removeAll { nanoTime - it.value > TimeUnit.MINUTES.toNanos(10) }
        // 本轮之前已经见过的出餐事件，只有新事件才触发自动叫号
        val seen = observedKitchen.keys.toSet()
        // The call rule comes from the snapshot's rules; the stored rules above only decide
        // whether the round runs at all.
        val rules = snapshot.rules
        orders.flatMap { it.completionEventKey.split(',') }
            .filter { it.isNotBlank() }
            .forEach { observedKitchen[it] = nanoTime }
        if (autoOrigin != origin) {
            // 新来源的第一轮只记录事件，不叫号
            autoOrigin = origin
            return
        }
        val autoCallRule = rules.autoCallRule
        if (autoCallRule == "NO_CALL") return
        // lastKitchenCompletionAt must lie between 0 and 15 s before now, so older or future
        // completions never trigger a call.
        val due = orders.filter { order ->
            val completionEventKey = order.completionEventKey
            order.fact.collectedAt == 0L && order.completedDishes > 0 && !completionEventKey.isBlank() &&
                completionEventKey.split(',').any { it !in seen } &&
                (System.currentTimeMillis() - order.lastKitchenCompletionAt) in 0L..15000L &&
                (autoCallRule == "DISH_READY" || order.ready)
        }
        for (order in due) {
            val orderId = order.orderId
            val completionEventKey = order.completionEventKey
            // The id is derived from rule, order and event keys, so retrying the same event set
            // reuses it and execute treats the retry as a duplicate instead of counting a second
            // call.
            val commandId = UUID.nameUUIDFromBytes(
                "auto:$autoCallRule:$orderId:$completionEventKey".toByteArray(Charsets.UTF_8)
            ).toString()
            try {
                // Passing the order lets execute seed a missing fact from it and lets the call
                // carry take number, table and serial.
                val call = execute(origin, PickupCommand(commandId, order.orderId, PickupAction.CALL, "", "", ""), order)
                if (call != null) {
                    CoreLogger.i(TAG, "厨房自动叫号已提交 order=$order call=$call")
                    Trace.launchIsolated(scope) { announce(origin, call) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(TAG, "自动叫号本轮失败 order=$order commandId=$commandId", error)
                // 失败的新事件不记为已见，下一轮重试
                completionEventKey.split(',').filter { it !in seen }.forEach { observedKitchen.remove(it) }
            }
        }
    }

    /**
     * Rebuilds the fence from the nested fence object; getLongValue reads a missing shopId or
     * epoch as 0.
     */
    internal fun fence(json: JSONObject): SyncLeaderFenceToken {
        val fence = json.getJSONObject("fence")
        return SyncLeaderFenceToken(
            shopId = fence.getLongValue("shopId"),
            leaderSn = fence.getString("leaderSn"),
            epoch = fence.getLongValue("epoch"),
            leaseId = fence.getString("leaseId")
        )
    }

    /**
     * epoch is null when the origin has no fence, and session may issue a new source session
     * number the first time this origin is seen.
     */
    internal fun response(origin: Origin, requestId: String, snapshot: PickupSnapshot): String =
        JSONObject().apply {
            put("id", requestId)
            put("snapshot", snapshot)
            put("sequence", snapshot.captureId)
            val fence = origin.fence
            put("epoch", fence?.epoch)
            put("fence", fence)
            put("session", sourceSession(origin))
        }.toJSONString()

    /**
     * The host is rechecked after each remote step because leadership can move while the network
     * calls block; applyRules stores the rules the server returns, not the local copy.
     */
    internal fun saveAutoRule(origin: Origin, autoCallRule: String) {
        require(autoCallRule in setOf("NO_CALL", "DISH_READY", "ORDER_READY"))
        requireHost(origin)
        val rules = PickupRulesApi.read()
        requireHost(origin)
        require(rules.deptId == origin.token.shopId)
        val updated = rules.copy(autoCallRule = autoCallRule)
        // Blocks for up to 20 s; a reply with a non-zero code fails the check with the reply JSON
        // as the message.
        val saved = CoreNetwork.createService(PickupRulesApi::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
            .save(updated)
            .timeout(20, TimeUnit.SECONDS)
            .blockingGet()
            .use { body ->
                val json = JSON.parseObject(body.string())
                check(json.getInteger("code") == 0 && json.getBoolean("") != false) { json.toJSONString() }
                PickupJson.rules(requireNotNull(json.getString("data")))
            }
        requireHost(origin)
        applyRules(origin, saved)
    }

    /**
     * Accepts serial numbers only if they are unique and non-blank, with displayMinutes from 0 to
     * 1440, a supported language name, and every serial among the displays read currently knows.
     * An empty list passes and returns without writing or bumping dirty.
     */
    internal fun saveScreens(origin: Origin, screens: List<PickupScreenConfig>) {
        requireHost(origin)
        require(
            screens.map { it.sn }.distinct().size == screens.size &&
                screens.all { config ->
                    !config.sn.isBlank() &&
                        config.displayMinutes in 0..1440 &&
                        AppLanguage.supportedLanguages.any { it.name == config.language }
                }
        )
        val known = read(origin).screens.map { it.sn }.toSet()
        require(screens.all { it.sn in known })
        if (screens.isEmpty()) return
        val db = origin.db
        val token = origin.token
        CoreAppUpdateBusinessWork.track("$TOKEN_ISSUE_SCOPE token=$token database=${System.identityHashCode(db)}") {
            db.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(token)
                requireHost(origin)
                // Into the shop's screen list, the row the snapshot, the peers and the reset read.
                save(db, token, CdsScreenPurpose.PICKUP, screens)
            })
        }
        // Bumped after the transaction so the next read rebuilds instead of reusing the cache.
        dirty.incrementAndGet()
    }

    /**
     * Returns true only when the serialized rules differ from the stored ones; re-applying
     * identical rules writes nothing, appends no fact message and leaves dirty unchanged.
     */
    fun applyRules(origin: Origin, rules: PickupRules): Boolean {
        requireHost(origin)
        val token = origin.token
        // Ranges: display window 1 to 24 hours, voice repeats 0 to 10, and a positive order
        // timeout.
        require(
            rules.deptId == token.shopId &&
                rules.displayTimeRangeHours in 1..24 &&
                rules.voiceCallTimes in 0..10 &&
                rules.orderTimeoutMinutes > 0
        )
        require(rules.autoCallRule in setOf("NO_CALL", "DISH_READY", "ORDER_READY"))
        require(rules.supportedOrderTypes.all {
            it in setOf("TABLE_ORDER", "NO_TABLE_ORDER", "GRABFOOD", "FOODPANDA", "SHOPEE_FOOD")
        })
        val db = origin.db
        val changed: Boolean = CoreAppUpdateBusinessWork.track(
            "$TOKEN_ISSUE_SCOPE token=$token database=${System.identityHashCode(db)}"
        ) {
            db.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(token)
                requireHost(origin)
                val dao = db.coreKeyValueDao()
                val key = "pickup_rules:${token.shopId}"
                val value = JSON.toJSONString(rules)
                if (dao.getByKey(key)?.value == value) {
                    false
                } else {
                    dao.insertOrReplace(CoreKeyValueEntity(key, value))
                    persist(origin, key, value)
                    true
                }
            })
        }
        if (changed) dirty.incrementAndGet()
        return changed
    }

    /**
     * Records the command on the order's stored fact inside one transaction and returns a call for
     * CALL commands only. Example: a fact with callCount 2 and a new CALL id becomes callCount 3
     * with lastCalledAt now, while a COLLECT sets collectedAt instead.
     */
    fun execute(origin: Origin, command: PickupCommand, order: PickupOrder?): PickupCall? {
        requireHost(origin)
        var pickupNo = ""
        var orderSn = ""
        var tableName = ""
        var callCount = 0
        var changed = false
        var duplicate: PickupFact? = null
        val db = origin.db
        val token = origin.token
        val written: PickupFact = CoreAppUpdateBusinessWork.track(
            "$TOKEN_ISSUE_SCOPE token=$token database=${System.identityHashCode(db)}"
        ) {
            db.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(token)
                requireHost(origin)
                val dao = db.coreKeyValueDao()
                val factKey = "pickup_fact:${token.shopId}:${command.orderId}"
                val current = dao.getByKey(factKey)?.value?.let { JSON.parseObject(it, PickupFact::class.java) }
                    ?: requireNotNull(order).fact
                // Only an order supplies take number, serial and table, so calls from manual
                // commands carry empty strings.
                if (order != null) {
                    pickupNo = order.takeNo.orEmpty()
                    orderSn = order.orderSn.orEmpty()
                    tableName = order.deskName.orEmpty()
                }
                // A resubmitted command id returns the stored fact as is: no write, no persist, no
                // dirty bump.
                if (current.commandId == command.id) {
                    // 同一指令重复提交，返回已有结果
                    duplicate = current
                    callCount = current.callCount
                    return@Callable current
                }
                val now = System.currentTimeMillis()
                val next = if (command.action == PickupAction.CALL) {
                    current.copy(commandId = command.id, lastCalledAt = now, callCount = current.callCount + 1)
                } else {
                    current.copy(commandId = command.id, collectedAt = now)
                }
                val value = JSON.toJSONString(next)
                dao.insertOrReplace(CoreKeyValueEntity(factKey, value))
                persist(origin, factKey, value)
                callCount = next.callCount
                changed = true
                next
            })
        }
        if (changed) dirty.incrementAndGet()
        // A duplicate CALL still yields a call, so it is announced again; every other action
        // returns null.
        val fact = (duplicate ?: written.takeIf { changed })?.takeIf { command.action == PickupAction.CALL } ?: return null
        val shopId = token.shopId
        // Rules only supply voiceCallTimes here, which falls back to 0 when none are stored.
        val rules = db.coreKeyValueDao().getByKey("pickup_rules:$shopId")?.value?.let { value ->
            PickupJson.rules(value).also {
                require(it.deptId == shopId)
                ShopDataScope.requireUnchanged(token)
            }
        }
        return PickupCall(
            fact.commandId,
            token.shopId,
            command.orderId,
            pickupNo,
            fact.lastCalledAt,
            rules?.voiceCallTimes ?: 0,
            callCount,
            null,
            tableName,
            orderSn
        )
    }

    /**
     * The manager must be the very instance the provider returns now, and the captured shop token
     * must still be the current one.
     */
    internal fun isCurrent(origin: Origin): Boolean =
        managerProvider() === origin.manager && ShopDataScope.captureTokenOrNull() == origin.token

    /**
     * A business peer of sub-device type is enough; otherwise the local KDS notice summary must
     * report at least one KDS.
     */
    fun kitchenConfigured(origin: Origin): Boolean {
        requireHost(origin)
        if (origin.manager.businessPeers.any { it.profile.deviceType == SyncDeviceType.SUB_DEVICE }) return true
        return KdsNotice.readSummary(appContext).kdsCount > 0
    }

    /**
     * Must run inside the caller's transaction, so the clock bump and the reliable PICKUP_FACT
     * message commit or roll back together with the fact they describe.
     */
    fun persist(origin: Origin, key: String, value: String) {
        requireHost(origin)
        val token = origin.token
        val db = origin.db
        check(db.inTransaction())
        val dao = db.coreKeyValueDao()
        // 每个店铺单调递增的取餐事实序号
        val clockKey = "pickup_clock:${token.shopId}"
        // Example: a stored 41 gives sequence 42; a missing clock starts at 1, and overflow throws
        // ArithmeticException instead of wrapping.
        val clock = Math.addExact(dao.getByKey(clockKey)?.value?.toLong() ?: 0L, 1L)
        dao.insertOrReplace(CoreKeyValueEntity(clockKey, clock.toString()))
        val body = JSONObject().apply {
            put("fence", origin.fence)
            put("sequence", clock)
            put("key", key)
            put("value", value)
        }.toJSONString()
        messages.persistReliableMessage(
            db,
            messages.buildMessage(BusinessMessageType.PICKUP_FACT, body = body, expectedShopId = token.shopId),
            token
        )
    }

    /**
     * quiet only decides whether an ordinary failure is rethrown after logging; cancellation
     * always propagates.
     */
    fun refreshRules(origin: Origin, quiet: Boolean) {
        try {
            applyRules(origin, PickupRulesApi.read())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(TAG, "${origin.token}", error)
            if (!quiet) throw error
        }
    }

    /**
     * Throws PICKUP_MASTER_CHANGED unless the origin is current, has a fence, and that fence still
     * equals the manager's local leader fence.
     */
    fun requireHost(origin: Origin) {
        val fence = origin.fence
        ShopDataScope.requireUnchanged(origin.token)
        check(isCurrent(origin) && fence != null && origin.manager.currentLocalLeaderFenceToken() == fence) {
            "PICKUP_MASTER_CHANGED"
        }
    }

    /**
     * Checks only that the origin is current, not its fence; for calls, the dispatch result
     * decides whether delivery is logged as info or as a warning.
     */
    internal fun send(origin: Origin, type: BusinessMessageType, body: String, target: String) {
        val current = isCurrent(origin)
        val token = origin.token
        check(current)
        val result = messages.dispatch(
            messages.buildMessage(type, body = body, targetSns = setOf(target), expectedShopId = token.shopId),
            origin.token,
            database = origin.db
        )
        if (type == BusinessMessageType.PICKUP_CALL) {
            val line = "实时叫号分发 target=$target token=$token body=$body result=$result"
            if (target in result.successSns) {
                CoreLogger.i(TAG, line)
            } else {
                CoreLogger.w(TAG, line)
            }
        }
    }

    /**
     * Issues one session number per origin per process, persisted under base URL, shop, leader
     * serial and epoch. Example: a stored 3 gives 4, which is cached for this origin, and a later
     * process with the same key gets 5.
     */
    fun sourceSession(origin: Origin): Long {
        sourceSession?.takeIf { it.first == origin }?.let { return it.second }
        synchronized(sourceSessionLock) {
            sourceSession?.takeIf { it.first == origin }?.let { return it.second }
            requireHost(origin)
            val preferences = appContext.applicationContext
                .getSharedPreferences("pickup_source_session", Context.MODE_PRIVATE)
            val defaultBaseUrl = CoreNetwork.defaultConfig.defaultBaseUrl
            val shopId = origin.token.shopId
            val fence = requireNotNull(origin.fence)
            val key = "$defaultBaseUrl:$shopId:${fence.leaderSn}:${fence.epoch}"
            val session = Math.addExact(preferences.getLong(key, 0L), 1L)
            // commit writes synchronously and its result is checked, so a number is never returned
            // unless it was stored.
            check(preferences.edit().putLong(key, session).commit())
            // If the host changed during the write, the number is used up but not cached, and the
            // call throws.
            requireHost(origin)
            sourceSession = origin to session
            return session
        }
    }

    /**
     * For the same origin, a snapshot with a lower captureId than the last published one is
     * dropped, e.g. 9 after 10; a new origin always publishes.
     */
    fun publish(snapshot: PickupSnapshot, origin: Origin) {
        requireHost(origin)
        synchronized(this) {
            if (lastPublishedOrigin != origin || snapshot.captureId >= lastPublishedCapture) {
                lastPublishedOrigin = origin
                lastPublishedCapture = snapshot.captureId
                PickupRuntime.publish(snapshot)
            }
        }
    }

    fun read(origin: Origin): PickupSnapshot {
        requireHost(origin)
        // Ad displays of this shop from known and business peers, one per serial (the later entry
        // wins in associateBy), sorted by serial.
        val displays = (origin.manager.getKnownPeers() + origin.manager.businessPeers)
            .map { it.profile }
            .filter { it.deviceType == SyncDeviceType.AD_DISPLAY && it.shopId == origin.token.shopId }
            .associateBy { it.sn }
            .values
            .sortedBy { it.sn }
        synchronized(this) {
        val previousDb = observedDb
        // A new database gets the single observer moved to it and dirty bumped, so snapshots built
        // from the old database are not reused.
        if (previousDb !== origin.db) {
            val previousObserver = observer
            if (previousObserver != null && previousDb != null) {
                previousDb.invalidationTracker.removeObserver(previousObserver)
            }
            observedDb = origin.db
            val tableObserver = object : InvalidationTracker.Observer(
                "order_info",
                "order_info_detail",
                "order_goods_item",
                "order_package_item",
                "core_key_value",
                "desk_info",
                "desk_record"
            ) {
                override fun onInvalidated(tables: Set<String>) {
                    dirty.incrementAndGet()
                }
            }
            origin.db.invalidationTracker.addObserver(tableObserver)
            observer = tableObserver
            dirty.incrementAndGet()
        }
        }
        // The version is taken before building; a change during the build bumps dirty past it, so
        // the next read rebuilds.
        val version = dirty.get()
        // 数据未变、未过期且大屏列表未变时复用缓存
        cache?.takeIf { cached ->
            cached.first == origin && cached.second == version &&
                System.currentTimeMillis() - cached.third.updatedAt < SNAPSHOT_CACHE_TTL_MS &&
                cached.third.screens.map { it.sn to it.name } == displays.map { it.sn to it.displayName }
        }?.let { return it.third }
        // The snapshot is built inside one Room transaction by PickupSyncCallable kind 0 from this
        // origin and the sorted displays.
        val snapshot = origin.db.runInTransaction(PickupSyncCallable(0, origin, displays)) as PickupSnapshot
        // The host is checked again after the build, so a snapshot from a superseded origin is
        // neither cached nor returned.
        requireHost(origin)
        synchronized(this) {
            val current = cache
            // When reads race, the snapshot with the equal or higher captureId is the one kept in
            // the cache.
            if (current == null || current.first != origin || current.third.captureId <= snapshot.captureId) {
                cache = Triple(origin, version, snapshot)
            }
        }
        return snapshot
    }
}
