/*
 * Handles incoming pickup sync messages in four roles, each a singleton of one handler class
 * picked by a kind number. On the host, peer requests are checked against the leader fence and the
 * peer's device type, then applied through PickupSync, and a projection or an error is sent back
 * under the same id. On a display, replies complete waiting requests by id, and live call events
 * are filtered by session and given a playback deadline. On a replica, replicated pickup facts,
 * screens and rules are written by CoreRuntimeRepository inside one Room transaction. That write
 * happens only while the body's fence is still the role coordinator token.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.sync.core.launchIsolated
import android.os.SystemClock

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupRules
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupPolicy
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncDeviceType

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

/**
 * A single class for all four message types; the private constructor means only the companion's
 * four instances exist, and kind 3 is served by the else branch.
 */
internal class PickupSyncHandler private constructor(private val kind: Int) : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        when (kind) {
            0 -> {
                val op = BusinessMessageType.PICKUP_RESPONSE
                val source = message.sourceSn
                // The message must come straight from the device that created it, not relayed
                // through another peer; otherwise this throws before the try, so no error reply is
                // sent.
                require(message.receivedFromSn == source) { "PICKUP_DIRECT_SOURCE_REQUIRED" }
                val manager = requireNotNull(message.receivedSyncManager)
                val scope = requireNotNull(message.receivedShopScopeToken)
                // Falls back to the shared core database when the message carries none.
                val db = message.receivedDatabase ?: CoreDatabaseManager.database
                // Captured once, so the request's fence and the later currency check are compared
                // against the same leader token.
                val leaderFence = manager.currentLocalLeaderFenceToken()
                val origin = PickupSync.Origin(manager, scope, db, leaderFence)
                // Parsed outside the try: a body that is not JSON throws from handle without an
                // error reply.
                val request = JSON.parseObject(message.body)
                try {
                    PickupSync.requireHost(origin)
                    // The asker must address the current leader; a request fenced to an earlier
                    // leader fails here and gets an error reply.
                    require(PickupSync.fence(request) == leaderFence) { "PICKUP_MASTER_CHANGED" }
                    // single throws when no peer or more than one peer has this sn, which also
                    // ends in an error reply.
                    val peer = manager.businessPeers.single { it.profile.sn == source }.profile
                    val operation = request.getString("operation")
                    require(
                        peer.deviceType.allows(
                            operation,
                            request.getString("command")?.let { PickupJson.command(it).action },
                        )
                    ) {
                        "PICKUP_DEVICE_FORBIDDEN"
                    }
                    // Only "command" yields a call; every other operation changes state or nothing
                    // and leaves call null.
                    val call = when (operation) {
                        "read" -> null
                        "rules" -> {
                            PickupSync.refreshRules(origin, false)
                            null
                        }

                        "command" -> PickupSync.execute(
                            origin,
                            PickupJson.command(request.getString("command")).copy(operatorSn = source),
                            null,
                        )

                        "autoRule" -> {
                            PickupSync.saveAutoRule(origin, request.getString("autoRule"))
                            null
                        }

                        "screens" -> {
                            PickupSync.saveScreens(
                                origin,
                                JSON.parseArray(request.getString("screens"))
                                    .map { PickupJson.screen(JSON.toJSONString(it)) },
                            )
                            null
                        }

                        else -> error("PICKUP_UNKNOWN_OPERATION")
                    }
                    // The call is not announced inline; it is handed to PickupSync.scope through
                    // launchIsolated, and the projection is read and sent whether or not that has
                    // run.
                    call?.let {
                        PickupSync.scope.launchIsolated {
                            PickupSync.announce(origin, it)
                        }
                    }
                    // Read after the operation, so the reply shows its effect.
                    var projection = PickupSync.read(origin)
                    if (peer.deviceType == SyncDeviceType.AD_DISPLAY) {
                        // Ad displays get a reduced order view and only their own pickup screen config
                        projection = projection.copy(
                            orders = projection.orders.map {
                                // Order identity, readiness and the source, split, desk and
                                // order-number fields are kept. The fact is trimmed to shop, order
                                // and collectedAt, and the remaining positions are filled with an
                                // empty list, zeros, false and an empty string.
                                PickupOrder(
                                    it.orderId,
                                    it.takeNo,
                                    it.orderType,
                                    it.createdAt,
                                    it.ready,
                                    it.readyAt,
                                    emptyList(),
                                    PickupFact(
                                        shopId = scope.shopId,
                                        orderId = it.orderId,
                                        collectedAt = it.fact.collectedAt,
                                    ),
                                    0,
                                    false,
                                    0L,
                                    false,
                                    "",
                                    it.orderSource,
                                    it.splitSequence,
                                    it.deskName,
                                    it.orderSn,
                                )
                            },
                            screens = listOf(
                                (read(db, scope)
                                    .effective(CdsScreenPurpose.PICKUP, peer.sn)
                                    ?: PickupScreenConfig(peer.sn)).copy(name = peer.displayName)
                            )
                        )
                    }
                    // Checked again right before sending, since reading and trimming the
                    // projection came after the first check; if hosting ended meanwhile, the catch
                    // below decides whether any reply goes out.
                    PickupSync.requireHost(origin)
                    PickupSync.send(
                        origin,
                        op,
                        PickupSync.response(
                            origin, request.getString("id"), projection
                        ),
                        source,
                    )
                } catch (exception: CancellationException) {
                    // Rethrown so coroutine cancellation ends the handler instead of being turned
                    // into an error reply.
                    throw exception
                } catch (exception: Exception) {
                    CoreLogger.e(
                        "PickupSync",
                        "取餐请求失败 source=$source token=$scope body=${message.body}",
                        exception,
                    )
                    // An error reply is sent only while the origin is still current, and it
                    // carries the request id so the asker's pending entry can be completed.
                    if (PickupSync.isCurrent(origin)) PickupSync.send(
                        origin,
                        op,
                        JSONObject().apply {
                            put("id", request.getString("id"))
                            put("error", exception.toString())
                        }.toJSONString(),
                        source,
                    )
                }
            }

            // The display's side: takes a host reply to one of its own requests.
            1 -> {
                val source = message.sourceSn
                require(message.receivedFromSn == source) { "PICKUP_DIRECT_SOURCE_REQUIRED" }
                val reply = JSON.parseObject(message.body)
                val manager = requireNotNull(message.receivedSyncManager)
                // Replies are accepted only from the leader named by this device's current display
                // source fence.
                require(source == manager.currentDisplaySourceFenceToken()?.leaderSn)
                // An error reply needs no fence, since the host's error path does not add one; a
                // normal reply must carry the current display source fence.
                require(
                    reply.containsKey("error") ||
                            PickupSync.fence(reply) == manager.currentDisplaySourceFenceToken()
                )
                // Completes the request waiting under this id; a reply whose id has no pending
                // entry is ignored.
                PickupSync.pending[reply.getString("id")]?.complete(reply)
            }

            // The display's side: a live pickup call broadcast by the leader it follows.
            2 -> {
                require(message.receivedFromSn == message.sourceSn) { "PICKUP_DIRECT_SOURCE_REQUIRED" }
                val manager = requireNotNull(message.receivedSyncManager)
                require(message.sourceSn == manager.currentDisplaySourceFenceToken()?.leaderSn)
                val content = JSON.parseObject(message.body)
                require(PickupSync.fence(content) == manager.currentDisplaySourceFenceToken())
                // Locked so the compare and update of lastApplied, lastRemoteSession and
                // lastSequence is one step for every thread locking PickupSync.
                synchronized(PickupSync) {
                    // Source sn and fence epoch form the key, so a new leader or epoch always
                    // starts a fresh session series.
                    val key = "${message.sourceSn}:${PickupSync.fence(content).epoch}"
                    val session = content.getLongValue("session")
                    require(session > 0)
                    // Drop calls from an older session of the same source and epoch
                    if (PickupSync.lastApplied == key && session < PickupSync.lastRemoteSession) return
                    // Example: lastApplied "A:3" with session 5. Session 4 from A at epoch 3 was
                    // dropped above, and session 6 replaces 5. Any session from "A:4" takes over
                    // and resets lastSequence to 0. Session 5 again passes unchanged.
                    if (PickupSync.lastApplied != key || session > PickupSync.lastRemoteSession) {
                        PickupSync.lastApplied = key
                        PickupSync.lastRemoteSession = session
                        PickupSync.lastSequence = 0
                    }
                }
                // Missing text fields become empty strings and missing numbers become 0; the
                // deadline stays null until playback is allowed.
                val parsed = JSON.parseObject(content.getString("call"))
                val call = run {
                    val call = PickupCall(
                        id = parsed.getString("id").orEmpty(),
                        shopId = parsed.getLongValue("shopId"),
                        orderId = parsed.getLongValue("orderId"),
                        takeNo = parsed.getString("takeNo").orEmpty(),
                        createdAt = parsed.getLongValue("createdAt"),
                        times = parsed.getIntValue("times"),
                        splitSequence = parsed.getIntValue("splitSequence"),
                        playbackDeadlineNanos = null,
                        deskName = parsed.getString("deskName").orEmpty(),
                        orderSn = parsed.getString("orderSn").orEmpty(),
                    )
                    // now is the message's creation time in wall-clock millis; nanos is when it
                    // arrived, on the receiver's clock.
                    val now = message.createdAtMillis
                    val nanos = message.receivedAtNanos
                    if (PickupPolicy.canPlay(call, message.shopId, now))
                        // Playback may last 15 s from the call's creation. Example: a call created
                        // 4,000 ms before the message leaves 11,000 ms, so the deadline is
                        // receivedAtNanos plus 11,000,000,000.
                        call.copy(playbackDeadlineNanos = nanos + (15_000L - (now - call.createdAt)) * 1_000_000)
                    else null
                }
                // Logged even when playback is refused and call is null.
                CoreLogger.i("PickupSync", "实时叫号接收 message=$message playback=$call")
                call?.let { PickupRuntime.called(it) }
            }

            else -> {
                // The replica's side: a write the leader replicates into this device's database.
                val manager = requireNotNull(message.receivedSyncManager)
                val scope = requireNotNull(message.receivedShopScopeToken)
                val shopId = scope.shopId
                val content = requireNotNull(message.receivedDatabase)
                val body = JSON.parseObject(message.body)
                val bodyFence = PickupSync.fence(body)
                // Checks that the sender holds coordinator authority under the fence carried in
                // the body before anything is parsed or written.
                manager.requireValidatedRoleCoordinatorAuthority(
                    bodyFence,
                    message.sourceSn,
                )
                val key = body.getString("key")
                // Only this shop's fact, screens or rules keys are accepted; keys of another shop
                // or kind fail here.
                require(
                    key.startsWith("pickup_fact:$shopId:") ||
                            key == "pickup_screens:$shopId" ||
                            key == "pickup_rules:$shopId"
                )
                // The fact is validated before the transaction. Example: shop 7, order 42 must
                // come as key "pickup_fact:7:42", with a non-blank command id, a last action and a
                // version above 0.
                val fact = if (key.startsWith("pickup_fact:")) {
                    val value = body.getString("value")
                    PickupJson.fact(value).let { parsed ->
                        require(
                            parsed.shopId == shopId &&
                                    key == "pickup_fact:${parsed.shopId}:${parsed.orderId}" &&
                                    parsed.orderId > 0 &&
                                    parsed.commandId.isNotBlank() &&
                                    parsed.lastAction != null &&
                                    parsed.version > 0
                        )
                        parsed
                    }
                } else null
                CoreAppUpdateBusinessWork.track("shop-transaction token=$scope database=${System.identityHashCode(content)}") {
                    content.runInTransaction(Callable {
                        // Leadership and sender are checked inside the transaction, so the write
                        // only commits while this fence is still the leader this replica follows.
                        require(manager.currentRoleCoordinatorToken() == bodyFence)
                        require(message.receivedFromSn == bodyFence.leaderSn)
                        // Screens are written as PICKUP screens; any other allowed key at this
                        // point is the rules key.
                        when {
                            key.startsWith("pickup_fact:") -> CoreRuntimeRepository.applyPickupFact(
                                content,
                                scope,
                                bodyFence,
                                fact!!,
                            )

                            key.startsWith("pickup_screens:") -> CoreRuntimeRepository.committedPutCdsScreens(
                                content,
                                scope,
                                PickupJson.screens(body.getString("value")),
                                bodyFence,
                                CdsScreenPurpose.PICKUP,
                            )
                            else -> CoreRuntimeRepository.putPickupRuleConfig(
                                content,
                                PickupJson.rules(body.getString("value")),
                                bodyFence,
                                scope,
                            )
                        }
                    })
                }
            }
        }
    }

    /**
     * Kinds 0 to 3 select the host request, display reply, live call and replicated write branches
     * of handle.
     */
    companion object {
        val PICKUP_RESPONSE = PickupSyncHandler(0)
        val DISPLAY_REPLY = PickupSyncHandler(1)
        val CALL_EVENT = PickupSyncHandler(2)
        val SYNC_FACT = PickupSyncHandler(3)
    }
}

/**
 * Which pickup operations a peer of this device type may ask the host for: ad displays only read
 * the projection; a kitchen pass screen (sub device) also sends commands (call, collect, ready,
 * undo); the POS terminals may also refresh and save the rules, the customer screens and the
 * auto-call rule. Other device types ask for nothing.
 */
private fun SyncDeviceType.allows(operation: String?, action: PickupAction?): Boolean = when (this) {
    SyncDeviceType.POS, SyncDeviceType.LEADER, SyncDeviceType.CASHIER ->
        operation in setOf("read", "rules", "command", "screens", "autoRule")
    // A command only counts when its string parses to an action; a command with no command string
    // gets a null action and is refused.
    SyncDeviceType.SUB_DEVICE, SyncDeviceType.KDS, SyncDeviceType.KITCHEN, SyncDeviceType.KITCHEN_DISPLAY ->
        operation == "read" || (operation == "command" && action != null)
    SyncDeviceType.AD_DISPLAY -> operation == "read"
    else -> false
}

/**
 * The replica's side of the pickup data the host replicates (PICKUP_FACT): each write lands in the
 * same core_key_value row the host keeps, inside the caller's transaction.
 */
internal object CoreRuntimeRepository {
    /** Stores [fact] unless the stored fact of its order has the same or a newer version. */
    fun applyPickupFact(db: CoreRoomDatabase, scope: ShopDataScopeToken, fence: SyncLeaderFenceToken, fact: PickupFact) {
        // Callers must already be inside a transaction, and the fence must belong to the same shop
        // as the scope.
        check(db.inTransaction() && fence.shopId == scope.shopId)
        ShopDataScope.requireUnchanged(scope)
        val dao = db.coreKeyValueDao()
        val key = "pickup_fact:${scope.shopId}:${fact.orderId}"
        val stored = dao.getByKey(key)?.value?.let(PickupJson::fact)
        // Versions only move forward: with stored version 3, an incoming 3 is skipped as a
        // duplicate and 4 replaces it. A missing row is always written.
        if (stored == null || stored.version < fact.version) {
            dao.insertOrReplace(CoreKeyValueEntity(key, JSON.toJSONString(fact)))
        }
    }

    /** Replaces the shop's customer screens of [purpose] (pickup or dining queue) with [screens]. */
    fun committedPutCdsScreens(
        db: CoreRoomDatabase,
        scope: ShopDataScopeToken,
        screens: List<PickupScreenConfig>,
        fence: SyncLeaderFenceToken,
        purpose: CdsScreenPurpose,
    ) {
        check(db.inTransaction() && fence.shopId == scope.shopId)
        ShopDataScope.requireUnchanged(scope)
        // The two purposes use differently shaped keys, so pickup and dining queue screens never
        // share a row.
        val key = when (purpose) {
            CdsScreenPurpose.PICKUP -> "pickup_screens:${scope.shopId}"
            CdsScreenPurpose.DINING_QUEUE -> "dining_queue:${scope.shopId}:screens"
        }
        // Sorted by sn before saving, so the same set of screens gives the same stored JSON
        // whatever order it arrived in.
        db.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key, JSON.toJSONString(screens.sortedBy { it.sn })))
    }

    /** Stores the shop's pickup rules. */
    fun putPickupRuleConfig(db: CoreRoomDatabase, rules: PickupRules, fence: SyncLeaderFenceToken, scope: ShopDataScopeToken) {
        check(db.inTransaction() && fence.shopId == scope.shopId)
        ShopDataScope.requireUnchanged(scope)
        // The rules must belong to the scope's shop, whose id is compared with deptId.
        require(rules.deptId == scope.shopId)
        db.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity("pickup_rules:${scope.shopId}", JSON.toJSONString(rules)))
    }
}
