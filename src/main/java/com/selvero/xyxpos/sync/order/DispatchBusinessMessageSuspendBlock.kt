/*
 * Dispatches one business message for a shop, from key resolution through building, local
 * persistence and publication. Invoking the instance first re-checks the caller's validation hook,
 * shop token and request context, then resolves a stable message key and builds the message
 * through the shared BusinessMessageManager. Types that need a shop token take a durable path:
 * they write the message inside a shop transaction, verify it, and launch publication on
 * OrderSyncTaskService.scope. All other types are sent directly with peer refresh, and qualifying
 * order patches get a background recovery job. The master data sync request type short-circuits
 * into settings reconciliation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.referencesBusinessDatabaseGeneration
import com.selvero.xyxpos.sync.order.create
import com.selvero.xyxpos.core.data.member.Trace
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedSyncPayload
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.member.MemberRechargeSyncPayload
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable

/**
 * Holds every input for a single dispatch; the instance is meant to be invoked as a suspend
 * function, and nullable collaborators are only required on the branches that use them.
 */
internal class DispatchBusinessMessageSuspendBlock(
    private val validateExecution: (() -> Unit)?,
    private val dispatchShopToken: ShopDataScopeToken?,
    private val sourceRequest: DeviceControlRequestContext?,
    private val type: BusinessMessageType,
    private val expectedShopId: Long,
    private val expectedShopToken: ShopDataScopeToken?,
    private val database: CoreRoomDatabase?,
    private val body: String,
    private val businessKey: String?,
    private val orderId: Long?,
    private val tableId: Long?,
    private val targetSns: Set<String>?,
    private val publicationRequest: DeviceControlRequestContext?,
) {
    /**
     * Read from OrderSyncTaskService on every access rather than cached, so each use sees whatever
     * manager the service currently holds.
     */
    private val manager: BusinessMessageManager
        get() {
            return OrderSyncTaskService.businessMessageManager
        }

    private suspend fun ensureManager() {
        OrderSyncTaskService.ensureManager()
    }

    /**
     * Runs validate and then block inside one Room transaction, so a validation failure throws
     * before the block's writes and rolls the transaction back.
     */
    private fun <T> runInShopTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validate: () -> Unit,
        block: () -> T,
    ): T {
        // The tracking label combines the token and the database's identity hash, which tells
        // apart concurrent transactions on different database instances.
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=" + token + " database=" + System.identityHashCode(database),
        ) {
            database.runInTransaction(
                Callable {
                    validate()
                    block()
                },
            )
        }
    }

    /**
     * Returns null whenever no deterministic key can be derived; the caller then substitutes a
     * random UUID, so the message cannot be deduplicated against earlier sends.
     */
    private fun resolveMessageKey(database: CoreRoomDatabase?, token: ShopDataScopeToken?): String? {
        // Branches follow the ordinals of BusinessMessageType.
        return when (type.ordinal) {
            // These types use the caller's business key directly; a null or blank key yields null.
            7, 15, 21, 32, 45, 47 -> businessKey?.takeIf { it.isNotBlank() }

            else -> {
                // The body is parsed before the inner branch is chosen, so malformed JSON yields
                // null even for branches that never read the parsed object.
                try {
                    val json = JSONObject(body)
                    when (type.ordinal) {
                        // Accepted only when the key contains the approval marker; for example,
                        // key "a_approval_7" with shop 12 becomes "kds_12_a_approval_7".
                        19 -> businessKey
                            ?.takeIf { it.contains("_approval_") }
                            ?.let { "kds_${expectedShopId}_$it" }

                        // Needs both database and token; if either is null, requireNotNull throws
                        // and the catch below turns the failure into a null key.
                        33 -> businessKey?.takeIf { it.isNotBlank() }?.let { key ->
                            create(
                                expectedShopId,
                                MasterDataVersionStore.requestVersion(
                                    requireNotNull(database),
                                    requireNotNull(token),
                                ),
                                OrderSyncTaskService.currentLocalSn(),
                                key,
                                body,
                            )
                        }

                        // For example, shop 12 with key "abc" gives "payment_12_abc"; a blank key
                        // gives null.
                        30 -> businessKey
                            ?.takeIf { it.isNotBlank() }
                            ?.let { "payment_${expectedShopId}_$it" }

                        31 -> create(
                            expectedShopId,
                            MasterDataVersionStore.requestVersion(
                                requireNotNull(database),
                                requireNotNull(token),
                            ),
                            OrderSyncTaskService.currentLocalSn(),
                            body,
                        )

                        // A missing or non-numeric "id" field throws a JSONException, which the
                        // catch below maps to null.
                        8 -> {
                            OrderSyncTaskService.orderAuditRequestEventId(
                                expectedShopId,
                                json.getLong("id"),
                            )
                        }

                        9, 10 -> {
                            val detailId = json.getLong("detailId")
                            // The status must parse, be terminal, and carry an approved flag equal
                            // to the JSON "approved" value; otherwise the bare return exits
                            // resolveMessageKey with null.
                            val status = KdsStateStore.fromValue(json.optString("status"))
                                ?.takeIf { it.isTerminal && it.approved == json.getBoolean("approved") }
                                ?.name?.lowercase(Locale.ROOT)
                                ?: return null
                            // The lowercased status name feeds into the id, so the same detail id
                            // yields different keys for different terminal states.
                            RxJavaPlugins.approvalSnapshotMessageId(type, expectedShopId, detailId, status, body)
                        }

                        else -> null
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not swallowed into a null key like other
                    // failures.
                    throw e
                } catch (e: Throwable) {
                    null
                }
            }
        }
    }

    /**
     * Every path either returns a dispatch result or throws; the precondition checks repeat
     * between steps because the shop scope or request may change while this suspends.
     */
    suspend operator fun invoke(): BusinessMessageDispatchResult {
        val requestContext = sourceRequest
        val shopToken = dispatchShopToken
        val validation = validateExecution
        val localDatabase = database
        validation?.invoke()
        if (shopToken != null) {
            ShopDataScope.requireUnchanged(shopToken)
        }
        requestContext?.requireCurrent()
        // This type is never built into a message; it only reconciles settings for the current
        // request.
        if (type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST) {
            // Without a request context there is nothing to reconcile, so the shared empty result
            // is returned.
            if (requestContext == null) {
                return OrderSyncTaskService.emptyBusinessMessageDispatchResult()
            }
            // Fails unless the request belongs to the expected shop and, when an expected token is
            // given, carries exactly that token.
            require(
                requestContext.token.shopId == expectedShopId &&
                    (expectedShopToken == null || expectedShopToken == requestContext.token),
            )
            return withContext(Dispatchers.IO) {
                requestContext.reconcileCurrentSettings()
            }
        }
        val messageManager = manager
        // A random UUID is used when resolveMessageKey returns null.
        val messageKey = resolveMessageKey(localDatabase, shopToken) ?: UUID.randomUUID().toString()
        // A version is requested only for types that reference the business database generation
        // and only when both database and shop token are present; otherwise null is passed to
        // buildMessage.
        val masterDataVersionContext =
            expectedShopId
                .takeIf { type.referencesBusinessDatabaseGeneration() && localDatabase != null && shopToken != null }
                ?.let { shopId ->
                    MasterDataVersionStore.requestVersion(
                        requireNotNull(localDatabase),
                        requireNotNull(shopToken),
                    )
                }
        val builtMessage = messageManager.buildMessage(
            type,
            messageKey,
            body,
            orderId,
            tableId,
            businessKey,
            targetSns.orEmpty(),
            expectedShopId,
            masterDataVersionContext,
        )
        // The listed types must have a shop token, and a missing one fails here; this local value
        // shadows the constructor field of the same name and selects the durable path below.
        val dispatchShopToken = when (type) {
            BusinessMessageType.INVENTORY_CHANGED,
            BusinessMessageType.ORDER_PAYMENT_RESULT,
            BusinessMessageType.ORDER_AUDIT_REQUEST,
            BusinessMessageType.ORDER_AUDIT_RESULT,
            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
            BusinessMessageType.HELD_ORDER_DELETED,
            BusinessMessageType.TABLE_STATUS_CHANGED,
            BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
            BusinessMessageType.MEMBER_RECHARGE_CHANGED,
            BusinessMessageType.GOODS_CHANGED,
            BusinessMessageType.HANDOVER_CHANGED,
            BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
            -> requireNotNull(shopToken)
            else -> null
        }
        // Only ORDER_AUDIT_REQUEST with a shop token can swap the freshly built message for one
        // already stored in the outbox; every other case keeps builtMessage.
        val message = when {
            type != BusinessMessageType.ORDER_AUDIT_REQUEST &&
                type != BusinessMessageType.ORDER_AUDIT_RESULT -> builtMessage
            dispatchShopToken == null -> builtMessage
            else -> {
                val database = checkNotNull(localDatabase)
                // An ORDER_AUDIT_RESULT reaches this branch and keeps the built message.
                if (builtMessage.type != BusinessMessageType.ORDER_AUDIT_REQUEST) {
                    builtMessage
                } else {
                    ShopDataScope.requireUnchanged(dispatchShopToken)
                    // Looks up a stored outbox row under the same message id, so a repeated
                    // request reuses the payload frozen at its first send.
                    val outbox = database.syncLedgerDao().getOutbox(builtMessage.messageId)
                    if (outbox == null) {
                        builtMessage
                    } else {
                        ShopDataScope.requireUnchanged(dispatchShopToken)
                        when {
                            // A row stored for another shop is ignored.
                            outbox.shopId != dispatchShopToken.shopId -> builtMessage
                            else -> {
                                // An undecodable stored payload falls back to the built message
                                // instead of failing the dispatch.
                                val decoded = try {
                                    BusinessMessageCodec.decode(dispatchShopToken.shopId, outbox.payloadJson)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Throwable) {
                                    null
                                }
                                // The stored message is reused only if every identity field
                                // matches, including master data version and a positive order id;
                                // any mismatch, or an order id of zero or null, keeps
                                // builtMessage.
                                decoded
                                    ?.takeIf { persisted ->
                                        val orderId = builtMessage.orderId?.takeIf { it > 0 } ?: return@takeIf false
                                        outbox.eventType == "ORDER_AUDIT_REQUEST" &&
                                            outbox.aggregateId == orderId.toString() &&
                                            persisted.type == BusinessMessageType.ORDER_AUDIT_REQUEST &&
                                            builtMessage.type == BusinessMessageType.ORDER_AUDIT_REQUEST &&
                                            persisted.messageId == builtMessage.messageId &&
                                            persisted.shopId == builtMessage.shopId &&
                                            persisted.masterDataVersion == builtMessage.masterDataVersion &&
                                            persisted.orderId == orderId
                                    }
                                    ?: builtMessage
                            }
                        }
                    }
                }
            }
        }

        // Captured after the possible swap, so the returned id and any recovery job refer to the
        // message actually sent.
        val messageId = message.messageId
        requestContext?.requireCurrent()
        // Durable path: the message is stored locally before publication, and the result reports
        // targets with empty success and failure lists because sending happens asynchronously.
        if (dispatchShopToken != null) {
            val dispatchShop = dispatchShopToken.shopId
            validation?.invoke()
            // A recharge message whose business key does not match the decoded payload id skips
            // this branch and falls through to the plain persistReliableMessage branch at the end
            // of the chain.
            if (type == BusinessMessageType.MEMBER_RECHARGE_CHANGED &&
                businessKey == "member_recharge_" + Trace.decode(body).id
            ) {
                val database = checkNotNull(localDatabase)
                val persistMessage: (CoreRoomDatabase) -> Unit = { db ->
                    manager.persistReliableMessage(db, message, dispatchShopToken)
                }
                val recharge: MemberRechargeSyncPayload = Trace.decode(body)
                require(recharge.shopId == dispatchShop) { "充值发布门店不匹配" }
                // The payload applies itself and calls persistMessage with the transaction's
                // database, so the state change and the stored message commit together.
                val applied = runInShopTransaction(database, dispatchShopToken, validate = {}) {
                    recharge.applyPublished(dispatchShopToken, database, body, persistMessage)
                }
                // A payload that was not applied returns a result with an empty message id and no
                // targets, and nothing is published.
                if (!applied) {
                    return BusinessMessageDispatchResult(
                        messageId = "",
                        targetSns = emptyList(),
                        successSns = emptyList(),
                        failedSns = emptyList(),
                    )
                }
            } else if (type == BusinessMessageType.GOODS_CHANGED) {
                val database = checkNotNull(localDatabase)
                val persistMessage: (CoreRoomDatabase) -> Unit = { db ->
                    manager.persistReliableMessage(db, message, dispatchShopToken)
                }
                // The shop master check and the shop id comparison both run before any transaction
                // is opened.
                GoodsStatusCommands.requireMaster(dispatchShopToken)
                val status: GoodsStatusChangedSyncPayload = GoodsInventoryMode.decode(body) { _, _ -> }
                require(status.shopId == dispatchShop)
                // Unlike the recharge branch, this transaction re-checks that the shop scope is
                // unchanged before applying.
                val applied = runInShopTransaction(
                    database,
                    dispatchShopToken,
                    validate = { ShopDataScope.requireUnchanged(dispatchShopToken) },
                ) {
                    status.applyPublished(dispatchShopToken, database, body, persistMessage)
                }
                if (!applied) {
                    return BusinessMessageDispatchResult(
                        messageId = "",
                        targetSns = emptyList(),
                        successSns = emptyList(),
                        failedSns = emptyList(),
                    )
                }
            } else if (type == BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED) {
                val database = requireNotNull(localDatabase)
                // Table clear settings need a live request context; a null one fails here, and the
                // transaction re-validates the request before writing.
                val requestContext = requireNotNull(requestContext)
                runInShopTransaction(
                    database,
                    dispatchShopToken,
                    validate = {
                        requestContext.requireCurrent()
                        validation?.invoke()
                    },
                ) {
                    database.applyTableClearSettings(message, dispatchShopToken)
                }
            } else {
                // Every other durable type only persists the message, with no payload-specific
                // apply step.
                manager.persistReliableMessage(checkNotNull(localDatabase), message, dispatchShopToken)
            }
            // Inventory messages get a read-back check: the stored outbox row must match this
            // message's identity and its exact encoded payload before it is published.
            if (type == BusinessMessageType.INVENTORY_CHANGED) {
                val database = checkNotNull(localDatabase)
                require(message.shopId == dispatchShop) { "库存消息与店铺代际令牌不一致" }
                ShopDataScope.requireUnchanged(dispatchShopToken)
                // Fails with an error when no outbox row for this shop exists under the message
                // id.
                val activeOutbox = database.syncLedgerDao().getOutbox(messageId)
                    ?.takeIf { it.shopId == dispatchShop }
                    ?: error("库存局域网消息未写入持久 Outbox")
                ShopDataScope.requireUnchanged(dispatchShopToken)
                val encodedMessage = BusinessMessageCodec.encode(message)
                // A row in NEEDS_REVIEW state fails the check even if every other field matches.
                val outboxMatches = activeOutbox.eventType == "INVENTORY_CHANGED" &&
                    activeOutbox.sourceSn == message.sourceSn &&
                    activeOutbox.aggregateId == (message.businessKey ?: "") &&
                    activeOutbox.payloadJson == encodedMessage &&
                    activeOutbox.state != "NEEDS_REVIEW"
                check(outboxMatches) { "库存局域网 Outbox 身份或冻结载荷不一致" }
            }

            // Publication runs on the service scope and is not awaited, so this call returns
            // before any peer receives the message.
            OrderSyncTaskService.scope.launch {
                OrderSyncTaskService.publishDurableMessage(
                    dispatchShopToken,
                    publicationRequest,
                    message,
                    localDatabase,
                )
            }
            validation?.invoke()
            // The success and failure lists are always empty here; delivery outcomes are not
            // reported back to this caller.
            return BusinessMessageDispatchResult(
                messageId = messageId,
                targetSns = message.targetSns.toList(),
                successSns = emptyList(),
                failedSns = emptyList(),
            )
        }
        // A request context is only checked for being current, while a call without one ensures
        // the manager exists before sending.
        if (requestContext != null) {
            requestContext.requireCurrent()
        } else {
            ensureManager()
        }
        validation?.invoke()

        // Direct path: the message is sent and awaited, and the result includes each peer's
        // outcome.
        val dispatchResult = OrderSyncTaskService.dispatchWithPeerRefresh(
            message,
            shopToken,
            database = localDatabase,
            sourceRequest = requestContext,
        )
        val notificationTargets = dispatchResult.targetSns
        val orderId = orderId
        // Recovery is scheduled only for a positive order id, a type in the reliable patch set,
        // and at least one target.
        if (
            orderId != null &&
            orderId > 0L &&
            type in OrderSyncTaskService.RELIABLE_ORDER_PATCH_TYPES &&
            notificationTargets.isNotEmpty()
        ) {
            // Falls back to capturing the current shop token; if that also fails, the result is
            // returned without recovery.
            val effectiveShopToken = shopToken
                ?: runCatching { ShopDataScope.captureToken() }.getOrNull()
                ?: return dispatchResult
            // Recovery uses the database from CoreDatabaseManager, not the database passed to the
            // constructor.
            val database = CoreDatabaseManager.getDatabase()
            val requestContext = OrderSyncTaskService.captureOrderRecoveryRequest(
                OrderSyncTaskService.captureDeviceControlRequest(effectiveShopToken),
            )
            // Recovery runs on the service scope and is not awaited, so it cannot change the
            // returned result.
            OrderSyncTaskService.scope.launch {
                OrderSyncTaskService.recoverReliableOrderPatch(
                    notificationTargets,
                    orderId,
                    messageId,
                    database,
                    requestContext,
                    effectiveShopToken,
                )
            }
        }
        return dispatchResult
    }
}
