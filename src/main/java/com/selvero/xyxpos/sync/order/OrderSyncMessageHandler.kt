/*
 * Routes each incoming BusinessMessage to a branch chosen by the handler's fixed integer id.
 * Before acting, branches check that the message's shop, source device and receive-side runtime
 * (sync manager, shop scope token, database) still match. Most branches either call into
 * OrderSyncTaskService or complete a future held in a shared pending map (device-type changes,
 * inventory configuration), so a reply only counts when it matches the request that created that
 * entry. The heartbeat and heartbeat-ACK branches update peer host roles, online and identity
 * caches, and miss counters, and may schedule replica snapshot recovery. The companion holds one
 * shared handler per id, plus validateOrigin, which rechecks that the local device is still the
 * serving host captured earlier.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.pickup.save
import android.content.Context
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryRemoteLockPolicy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.member.MemberDataChangeSync
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.StaffSessionSyncRequestPayload
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.loadDeviceType
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWait
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckResult
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatCodec
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import com.selvero.xyxpos.sync.recovery.recoverMissingReplicaSnapshot
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.core.log.RxJavaPlugins
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * Business message handlers used by [OrderSyncTaskService]; [handlerId] selects which message is handled.
 */
class OrderSyncMessageHandler(@JvmField val handlerId: Int) : BusinessMessageHandler {
  /**
   * The value of handlerId picks the branch, and the companion holds one instance per id. Id 0
   * (INSTANCE) handles device-type change results. Id 29, and any id without its own branch, falls
   * to the device-type change request branch. The branches of ids 12, 22, 24 and 25 (message types
   * this build does not have) stand in OrderSyncMessageHandlerSpareBranches.
   */
  override suspend fun handle(message: BusinessMessage) {
    when (handlerId) {
      0 -> {
        // Each field below is read with a safe cast, so a value of the wrong JSON type becomes
        // null, and the reply is then rejected as not matching.
        val body = JSON.parseObject(message.body)
        val token: ShopDataScopeToken? = message.receivedShopScopeToken
        val manager: MasterSlaveSyncManager? = message.receivedSyncManager
        val requestId: String? = body.get("requestId") as? String
        val requestMessageId: String? = body.get("requestMessageId") as? String
        val success: Boolean? = body.get("success") as? Boolean
        // fastjson gives Integer for numbers that fit in an int and Long for larger ones, so both
        // are accepted. For example, 1700000000000 arrives as Long, and 5 arrives as Int and
        // becomes 5L. A string, a decimal or a missing value gives null.
        val masterSinceMillis: Long? = when (val value = body.get("masterSinceMillis")) {
          is Long -> value
          is Int -> value.toLong()
          else -> null
        }
        // The key is built only when the manager, the token and a non-blank requestMessageId are
        // all present. Because it includes the receiving manager and token, a reply that arrives
        // on a different runtime instance cannot find a wait registered by another one.
        val key: DeviceTypeChangeWaitKey? =
          if (token != null && manager != null && requestMessageId != null &&
              requestMessageId.isNotBlank()) {
            DeviceTypeChangeWaitKey(manager, token, requestMessageId)
          } else {
            null
          }
        val pending: DeviceTypeChangeWait? =
          if (key != null) {
            // The wait is only looked up in the shared map and is never removed in this branch, so
            // clearing the entry is up to whoever registered it.
            OrderSyncTaskService.pendingDeviceTypeChanges[key]
          } else {
            null
          }
        // The labelled run lets each check return early. The result is false only for identity or
        // format mismatches, which are logged below. It is true whenever the reply was consumed,
        // including when the master changed and the future was left untouched.
        val accepted: Boolean = run matched@{
          // The first group of checks needs a registered wait and a success flag. It also needs
          // the envelope shop to equal the token shop, the echoed requestId to equal the one
          // recorded in the wait, and a non-negative masterSinceMillis.
          if (key == null ||
              pending == null ||
              success == null ||
              token == null ||
              message.shopId != token.shopId ||
              requestId != pending.requestId ||
              masterSinceMillis == null ||
              masterSinceMillis < 0L) {
            return@matched false
          }
          // The second group binds the reply to the exact master and revision recorded at request
          // time. The reply must come from a POS endpoint, be sent directly rather than relayed
          // (receivedFromSn equals sourceSn), and be addressed to this device alone.
          if (masterSinceMillis != pending.masterSinceMillis ||
              message.sourceSn != pending.masterSn ||
              message.sourceEndpoint != BusinessMessageEndpoint.POS ||
              message.receivedFromSn != message.sourceSn ||
              message.targetSns != setOf(pending.localSn)) {
            return@matched false
          }
          try {
            // This throws when the request's origin context is no longer current; the catch below
            // turns that into an exceptional completion so the waiter does not hang.
            pending.origin.requireCurrent()
            val selectedMaster: SyncPeer? =
                key.manager.latestRoleDecision?.selectedMasterPeer
            val master: SyncDeviceProfile? = selectedMaster?.profile
            // A null current master does not block the reply. A different master sn, a different
            // shop, a non-host profile or a different revision leaves the completion untouched,
            // and the reply is still counted as accepted so no mismatch is logged.
            if (master != null && (
                master.sn != pending.masterSn || master.shopId != key.token.shopId ||
                    master.isHost != true || master.masterSinceMillis != pending.masterSinceMillis)) {
              CoreLogger.w("OrderSyncTaskService",
                  "忽略设备用途回执主机已变化 pending=" + pending + " selectedMaster=" + master + " message=" +
                  message)
              return@matched true
            }
            // A true success completes the waiter with true. A false one fails it with an
            // exception whose cause carries the DEVICE_TYPE_RESULT_FAILED text, the wait and the
            // message, for diagnosis.
            if (success) {
              pending.completion.complete(true)
            } else {
              pending.completion.completeExceptionally(IllegalStateException(
                  "主机保存设备用途失败",
                  IllegalStateException("DEVICE_TYPE_RESULT_FAILED pending=" + pending +
                      " message=" + message)))
            }
            true
          } catch (cause: Exception) {
            CoreLogger.e("OrderSyncTaskService", "设备用途回执原请求已失效 pending=" + pending +
                " message=" + message, cause)
            // Any failure during matching, including a stale origin, is delivered to the waiter as
            // its exception.
            pending.completion.completeExceptionally(cause)
            true
          }
        }
        if (!accepted) {
          CoreLogger.w("OrderSyncTaskService",
              "忽略设备用途回执身份/结果不匹配 key=" + key + " pending=" + pending + " message=" +
              message)
        }
        // This is set whether or not the reply matched, so a device-type result is never relayed
        // onward from this device.
        message.suppressRelayAfterLocalHandling = true
      }

      1 -> {
        // The token and the database are both mandatory here; a missing one throws
        // IllegalArgumentException before the body is parsed.
        val receivedShopScopeToken = message.receivedShopScopeToken
            ?: throw IllegalArgumentException("Required value was null.")
        val database = message.receivedDatabase
            ?: throw IllegalArgumentException("Required value was null.")
        val body = message.body
        val json = org.json.JSONObject(body)
        // The base kitchen state is decoded first. The optional notice is decoded separately so a
        // bad notice cannot invalidate the state itself.
        val event = HandlerCompat.decodeState(json)
        // When the notice fails to decode or validate, the failure is logged and the event is kept
        // without it. CancellationException is rethrown so coroutine cancellation is not
        // swallowed; on the JVM the kotlinx cancellation type is this same class.
        val snapshot = try {
          if (json.has("notice") && !json.isNull("notice")) {
            event.copy(notice = KdsNotice.decode(json.getJSONObject("notice").toString()))
                .also { copied -> copied.requireValid() }
          } else {
            event
          }
        } catch (error: Exception) {
          if (error is CancellationException) {
            throw error
          }
          CoreLogger.e(
              "KdsNotice",
              "厨房事实附属实时提醒解析失败，保留工序且跳过本次提醒 raw=$body",
              error,
          )
          event
        }
        // The decoded snapshot must agree with the envelope on shop, source device, order id and
        // event id (which must equal the message id). Otherwise require throws
        // IllegalArgumentException and nothing is imported.
        require(
            snapshot.shopId == message.shopId && snapshot.sourceSn == message.sourceSn &&
                snapshot.eventId == message.messageId &&
                snapshot.orderId == message.orderId,
        )
        // The import runs inside withUnchanged for the received token, so it is bound to that shop
        // scope. It is tracked under a label made from the token and the database's identity hash,
        // which tells separate database instances apart in the label.
        val imported: Boolean = CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$receivedShopScopeToken database=${System.identityHashCode(database)}",
        ) {
          ShopDataScope.withUnchanged(receivedShopScopeToken) {
            OrderSyncTaskService.importKdsStateSnapshot(database, receivedShopScopeToken, snapshot)
          }
        }
        // Order listeners are told only when the import reports that it stored something.
        if (imported) {
          OrderSyncBridge.notifyRemoteOrderImported(
              snapshot.orderId,
              receivedShopScopeToken.shopId,
          )
        }
      }

      2 -> {
        // Without a receive token the event is dropped quietly instead of throwing.
        val shopDataScopeToken = message.receivedShopScopeToken ?: return
        require(message.shopId == shopDataScopeToken.shopId) { "KDS 事件与接收店铺不一致" }
        // Only a positive order id notifies listeners; a null or non-positive id skips the block.
        message.orderId?.takeIf { orderId -> orderId > 0L }?.let { orderId ->
          ShopDataScope.requireUnchanged(shopDataScopeToken)
          coroutineContext.ensureActive()
          OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
          ShopDataScope.requireUnchanged(shopDataScopeToken)
        }
      }

      3 -> {
        // When no receive token is attached, the token of the current shop scope is captured
        // instead.
        val token = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
        // The notice is accepted only from the device this service currently treats as master, and
        // only for the token's shop.
        require(
            message.shopId == token.shopId &&
                OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn),
        )
        ShopDataScope.requireUnchanged(token)
        // getLong throws a JSONException when orderId is absent or not numeric, and the value must
        // equal the envelope's orderId. The branch ends after these checks and does no further
        // local work.
        val orderId = org.json.JSONObject(message.body).getLong("orderId")
        require(orderId == message.orderId)
      }

      // Ids 4 and 5 share one handler, as do 7 and 8 below.
      4, 5 -> OrderSyncTaskService.handleMasterDataSyncRequest(message)
      6 -> OrderSyncTaskService.handleManualStoreResult(message)
      7 -> OrderSyncTaskService.handleOrderAuditStatusChanged(message)
      8 -> OrderSyncTaskService.handleOrderAuditStatusChanged(message)
      9 -> {
        val remoteManager =
          requireNotNull(
              message.receivedSyncManager,
          )
        val remoteToken =
          requireNotNull(
              message.receivedShopScopeToken,
          )
        // This resolves the control request context for the receiving manager and token; it is
        // used below to check that the authority is still current.
        val remoteContext =
          OrderSyncTaskService.requireControlRequestContext(
              remoteManager,
              remoteToken,
          )
        // The manager must be the very same instance (reference equality), and the sender must
        // have delivered the message directly rather than through a relay.
        require(
            message.receivedSyncManager === remoteContext.manager &&
                message.receivedFromSn == message.sourceSn,
        )
        val localProfile =
          requireNotNull(
                  remoteContext.manager.latestRoleDecision,
                )
              .localProfile
        // The sender must already be among the manager's known peers; an unknown source throws
        // instead of being discovered here.
        val remotePeer =
          remoteContext.manager
            .getKnownPeers()
            .firstOrNull { peer -> peer.profile.sn == message.sourceSn }
            ?: throw IllegalArgumentException(
                "数据库控制来源尚未认证 message=$message",
            )
        // Both the local and the remote profile must belong to the token's shop, be
        // business-ready, run the same app version and have compatible business data security. The
        // failure message carries the message, both profiles and the token for diagnosis.
        require(
            message.shopId == remoteToken.shopId &&
                localProfile.shopId == remoteToken.shopId &&
                remotePeer.profile.shopId == remoteToken.shopId &&
                localProfile.businessReady &&
                remotePeer.profile.businessReady &&
                hasSameAppVersion(localProfile, remotePeer.profile) &&
                XLog.isBusinessDataSecurityCompatible(
                    localProfile,
                    remotePeer.profile,
                ),
        ) {
          "数据库控制来源不属于原同店认证 message=$message local=$localProfile peer=$remotePeer token=$remoteToken"
        }
        // The local profile is read again from the latest role decision after the checks;
        // checkNotNull throws IllegalStateException if the decision has gone.
        val authenticatedLocalProfile =
          checkNotNull(
              remoteContext.manager.latestRoleDecision?.localProfile,
          )
        // No database control is applied when either side is a dining-queue device.
        require(
            authenticatedLocalProfile.deviceType != SyncDeviceType.DINING_QUEUE &&
                remotePeer.profile.deviceType != SyncDeviceType.DINING_QUEUE,
        ) {
          "排队机只同步排队数据 token=${remoteContext.token} peer=${remotePeer.profile}"
        }
        val incomingKind = org.json.JSONObject(message.body).getString("kind")
        // A reply is requested only for the kinds "request" and "imported"; any other kind is
        // applied without one.
        val replyRequested = setOf("request", "imported").contains(incomingKind)
        // The control is applied on Dispatchers.IO in the service's own scope, so handle returns
        // before it finishes. Failures there do not propagate back through this call.
        OrderSyncTaskService.scope.launch(Dispatchers.IO) {
          OrderSyncTaskService.applyDatabaseControl(
              message,
              remotePeer,
              authenticatedLocalProfile,
              remoteContext,
              replyRequested,
          )
        }
      }

      10 -> {
        val body = org.json.JSONObject(message.body)
        val shopId = body.getLong("shopId")
        val keyId = body.getString("keyId")
        val keyHex = body.getString("keyHex")
        // Credentials come from the message body. The shop they name must equal the envelope shop
        // and, further down, the resolved context's shop.
        val credentials = ShopSyncCredentials(shopId, keyId, keyHex)
        require(shopId == message.shopId)
        val remoteManager =
          requireNotNull(
              message.receivedSyncManager,
          )
        val remoteToken =
          requireNotNull(
              message.receivedShopScopeToken,
          )
        val remoteContext =
          OrderSyncTaskService.requireControlRequestContext(
              remoteManager,
              remoteToken,
          )
        require(shopId == remoteContext.token.shopId)
        // A credential receipt must accompany the message, and its source profile must match the
        // sender's sn and the body's keyId; check throws IllegalStateException otherwise.
        val receipt =
          requireNotNull(
              message.credentialReceipt,
          )
        check(
            receipt.source.profile.sn == message.sourceSn &&
                receipt.source.profile.businessHmacKeyId == keyId,
        )
        // The handling coroutine's context is captured so the commit guard below can check
        // cancellation of this message's handling, wherever the guard is invoked.
        val messageContext =
          coroutineContext
        // The credential context extends the remote context's current-check with a check that the
        // receipt is still valid for the manager.
        val credentialContext =
          DeviceControlRequestContext(
              remoteContext.manager,
              remoteContext.token,
              {
                remoteContext.requireCurrent()
                remoteContext.manager.requireCredentialReceipt(receipt)
              },
          )
        // The prepared credentials are committed for the token, with a guard that checks
        // cancellation and the credential context; the last argument is passed as null.
        ShopSyncCredentialsStore.commitPrepared(
            credentials,
            remoteContext.token,
            {
              messageContext.ensureActive()
              credentialContext.requireCurrent()
            },
            null,
        )
        // The receipt is marked applied only after the commit returns. Business data security is
        // then refreshed and the context rechecked before the receipt is validated again.
        receipt.applied = true
        OrderSyncTaskService.refreshBusinessDataSecurity(credentialContext)
        credentialContext.requireCurrent()
        val credentialManager = remoteContext.manager
        credentialManager.requireCredentialReceipt(receipt)
        val source = receipt.source
        // When the manager's authoritative source for this sn is missing or lists a different key
        // id than the receipt's source, that source is registered again as a transport-discovered
        // peer.
        val currentKeyId = credentialManager
          .getAuthoritativeCredentialsSource(source.profile.sn)
          ?.profile
          ?.businessHmacKeyId
        if (currentKeyId != source.profile.businessHmacKeyId) {
          credentialManager.registerTransportDiscoveredPeer(source)
        }
      }

      11 -> {
        val token = message.receivedShopScopeToken
            ?: throw IllegalArgumentException("Required value was null.")
        val database = message.receivedDatabase
            ?: throw IllegalArgumentException("Required value was null.")
        val manager = message.receivedSyncManager
            ?: throw IllegalArgumentException("Required value was null.")
        // The caller's context is captured before switching to IO and passed on, so
        // receivePaymentResult can still refer to the original handling coroutine.
        val messageContext = coroutineContext
        require(token.shopId == message.shopId) {
          "PAYMENT_RESULT_SOURCE_NOT_AUTHORITY_SHOP_MISMATCH"
        }
        withContext(Dispatchers.IO) {
          OrderSyncTaskService.receivePaymentResult(message, messageContext, manager, token, database)
        }
      }

      13 -> {
        OrderSyncTaskService.handleInventoryChanged(message)
      }

      14 -> {
        val receivedDatabase: CoreRoomDatabase =
          message.receivedDatabase
            ?: throw IllegalArgumentException(
              "Required value was null."
            )
        val remoteContext: DeviceControlRequestContext =
          message.receivedShopSettingsSource
            ?: throw IllegalArgumentException(
              "Required value was null."
            )
        remoteContext.requireCurrent()
        // The coordinator fence token identifies the current master role. When it is absent the
        // request fails with MASTER_UNAVAILABLE before any settings work starts.
        val fence: SyncLeaderFenceToken =
          remoteContext.manager
            .currentRoleCoordinatorToken() ?: throw IllegalStateException(
          "MASTER_UNAVAILABLE"
        )
        // The origin bundles the database, the request context, the fence and this coroutine's
        // context. It is checked once before the application context lookup and the IO switch.
        val settingsContext: ShopSettingsOrigin =
          ShopSettingsOrigin(
            receivedDatabase,
            remoteContext,
            fence,
            coroutineContext,
          )
        settingsContext.requireCurrent()
        val applicationContext: Context =
          OrderSyncTaskService.applicationContext
            ?: throw IllegalArgumentException(
              "Required value was null."
            )
        withContext(Dispatchers.IO) {
          TableClearSettingsSync.handleRequest(
            settingsContext,
            message,
            applicationContext,
          )
        }
      }

      15 -> {
        val receivedDatabase =
          requireNotNull(message.receivedDatabase)
        val remoteContext =
          requireNotNull(
            message.receivedShopSettingsSource
          )
        remoteContext.requireCurrent()
        // This follows the same fence and origin rules as id 14; the origin is checked before any
        // settings are applied.
        val fence = remoteContext.manager
          .currentRoleCoordinatorToken() ?: throw IllegalStateException(
          "MASTER_UNAVAILABLE"
        )
        val source = ShopSettingsOrigin(
          receivedDatabase,
          remoteContext,
          fence,
          coroutineContext,
        )
        source.requireCurrent()
        // The first callback applies the remote settings and then reads back a snapshot on IO. The
        // second sends messages through the origin's request context and database, keeping replies
        // on the same runtime as the request.
        MemberHandoverSettingsExchange
          .handleRequest(
            message,
            source,
            { remoteSettings ->
              OrderSyncTaskService.applyMemberHandoverSettings(
                source,
                message,
                remoteSettings,
              )
              withContext(Dispatchers.IO) {
                OrderSyncTaskService.readMemberHandoverSettingsSnapshot(source)
              }
            },
            { type, body, targetSn, requestId ->
              OrderSyncTaskService.sendInventoryConfigurationMessage(
                type, body, targetSn, requestId, source.request, source.database,
              )
            },
          )
      }

      16 -> {
        val response = JSON.parseObject(message.body)
        if (MemberHandoverSettingsExchange.pending[response.getString("requestId")] != null) {
          throw ClassCastException()
        }
      }

      17 -> {
        val receivedSyncManager =
          requireNotNull(
            message.receivedSyncManager
          )
        val remoteContext =
          OrderSyncTaskService.requireControlRequestContext(
            receivedSyncManager,
            requireNotNull(
              message.receivedShopScopeToken
            ),
          )
        // The guard callback rechecks the control context each time the sync calls it. Relayed
        // configuration is sent through the same context and the original message.
        InventoryConfigurationSync
          .handleRequest(
            message,
            {
              remoteContext.requireCurrent()
            },
            { type, body, targetSn, requestId ->
              OrderSyncApprovalActions.relayInventoryConfigurationFromMessage(
                type, body, targetSn, requestId, remoteContext, message,
              )
            },
          )
      }

      18 -> {
        val body = message.body
        val receivedMessage = JSON.parseObject(body)
        // The awaiting request is looked up by the reply's requestId. An unknown or already
        // removed id matches nothing, and the reply is ignored without error.
        val pendingRequest = InventoryConfigurationSync.awaiting[receivedMessage.getString(
            "requestId",
        )] as InventoryConfigurationSync.Awaiting?
        if (pendingRequest != null) {
          val authority = pendingRequest.origin.authority
          val requestOrigin = pendingRequest.origin.request
          val requestToken = requestOrigin.token
          // A reply counts only when it arrives on the same manager instance and the same database
          // instance as the request. The same shop binding (token and envelope shop) is required
          // too.
          require(message.receivedSyncManager === requestOrigin.manager) {
            "库存配置回包通信实例已变化"
          }
          require(message.receivedDatabase === pendingRequest.origin.database) {
            "库存配置回包数据库已变化"
          }
          require(message.receivedShopScopeToken == requestToken &&
              message.shopId == requestToken.shopId) {
            "库存配置回包店铺绑定已变化"
          }
          // The sender must be the leader recorded when the request was made, not merely the
          // current leader.
          require(message.sourceSn == authority.leaderSn) {
            "库存配置回包不是请求时的主机"
          }
          // The request must still be current and the shop scope unchanged, and the manager must
          // still validate the recorded fence for that leader before the result is delivered.
          requestOrigin.requireCurrent()
          ShopDataScope.requireUnchanged(requestOrigin.token)
          requestOrigin.manager.requireValidatedRoleCoordinatorAuthority(
              pendingRequest.origin.fence,
              authority.leaderSn,
          )
          // getLongValue yields 0 for a missing key, so a body without shopId fails this check for
          // any non-zero shop.
          require(receivedMessage.getLongValue("shopId") == requestToken.shopId) {
            "库存配置回包正文店铺不匹配"
          }
          // The waiter receives the raw body together with the master data version carried by the
          // envelope.
          pendingRequest.result.complete(
              InventoryConfigurationSync.ReceivedResult(
                  body,
                  message.masterDataVersion,
              ),
          )
        }
      }

      19 -> {
        OrderSyncTaskService.handleGoodsChanged(message)
      }

      20 -> {
        OrderSyncTaskService.handleMemberRechargeChanged(message)
      }

      21 -> {
        val token = requireNotNull(
            message.receivedShopScopeToken,
        )
        // Member data notices are applied only when the envelope shop equals the receive token's
        // shop.
        require(message.shopId == token.shopId) {
          "会员资料通知门店不匹配"
        }
        MemberDataChangeSync.receive(message.body, token)
      }

      23 -> {
        OrderSyncTaskService.handleStaffSessionRemove(message)
      }

      // Accepted without any local handling.
      26 -> Unit

      27 -> {
        val manager = requireNotNull(
            message.receivedSyncManager,
        ) {
          "设备心跳缺少原接收实例"
        }
        val token = requireNotNull(
            message.receivedShopScopeToken,
        ) {
          "设备心跳缺少原接收绑定"
        }
        // Cancellation and membership runtime are rechecked between the heartbeat's steps. A
        // manager or token replaced while earlier steps ran then stops the later side effects.
        coroutineContext.ensureActive()
        OrderSyncTaskService.requireMembershipRuntime(
            manager, token,
        )
        require(message.shopId == token.shopId) {
          "设备心跳信封店铺不一致 message=$message token=$token"
        }
        // A body that fails to decode is logged and gives a null heartbeat, and nothing further
        // happens. Cancellation still propagates.
        val heartbeat = runCatching {
          DeviceHeartbeatCodec.decode(
              message.body,
          )
        }
          .onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                "OrderSyncTaskService",
                "设备心跳解析失败 token=$token message=$message",
                error,
            )
          }
          .getOrNull()
        if (heartbeat != null) {
          // The sn in the payload must equal the envelope's non-blank source sn; a mismatch is
          // logged and the heartbeat is ignored.
          if (message.sourceSn.isBlank() || heartbeat.sn != message.sourceSn) {
            CoreLogger.w(
                "OrderSyncTaskService",
                "忽略来源不一致的设备心跳 envelope=${message.sourceSn}, payload=${heartbeat.sn}",
            )
          } else {
            coroutineContext.ensureActive()
            OrderSyncTaskService.requireMembershipRuntime(
                manager, token,
            )
            require(heartbeat.shopId == token.shopId) {
              "设备心跳正文店铺不一致 token=$token message=$message"
            }
            // All further heartbeat work, including the ACK, needs the application context;
            // without it the heartbeat is validated but not acted on.
            val applicationContext = OrderSyncTaskService.applicationContext
            if (applicationContext != null) {
              // An unknown sender triggers one discovery pass whose result is recorded. A
              // discovery failure is logged and not thrown, and the sender is checked again
              // afterwards.
              if (!manager.hasPeer(message.sourceSn)) {
                runCatching {
                  manager.discoverPeers(
                      false,
                      true,
                  ).also { discoveredPeers ->
                    OrderSyncTaskService.recordDiscoveredPeers(
                        applicationContext, discoveredPeers,
                    )
                  }
                }.onFailure { error ->
                  if (error is CancellationException) throw error
                  CoreLogger.e("OrderSyncTaskService",
                      "心跳来源节点重新发现失败 token=$token message=$message", error)
                }
              }
              coroutineContext.ensureActive()
              OrderSyncTaskService.requireMembershipRuntime(
                  manager, token,
              )
              // Role updates, the ACK and the caches are handled only once the sender is a known
              // peer.
              if (manager.hasPeer(message.sourceSn)) {
                val sourceSn = message.sourceSn
                // Apply the host role announced by the heartbeat to the known peer list.
                val localConfig = manager.localConfig
                if (localConfig != null) {
                  val peer = manager.discoveredPeers[sourceSn]
                  // A host claim is applied only for a discovered peer other than this device. The
                  // peer must keep its device type, be able to receive business messages and share
                  // the sync scope. A device type that cannot serve as master may not claim the
                  // host role.
                  if (peer != null && sourceSn.isNotBlank() &&
                      sourceSn != localConfig.localProfile.sn && peer.profile.deviceType ==
                      heartbeat.deviceType &&
                      XLog.canReceiveBusinessMessages(peer.profile) &&
                      XLog.isSameSyncScope(localConfig.localProfile,
                          peer.profile) && (heartbeat.isHost != true ||
                          heartbeat.deviceType.canServeAsMaster())) {
                    val peerProfile = peer.profile
                    // A host heartbeat uses its roleRevision only when it is positive; otherwise
                    // the revision is null and no update is made. A non-host heartbeat uses
                    // revision 0. For example, isHost true with revision 120 against a stored
                    // revision of 100 updates the peer, while revision 0 does nothing.
                    val incomingRevision: Long? = if (heartbeat.isHost == true) {
                      heartbeat.roleRevision.takeIf { revision -> revision > 0L }
                    } else {
                      0L
                    }
                    // A non-host heartbeat for a peer stored as host differs in isHost, so the
                    // peer is demoted with masterSinceMillis 0. The same role with a revision that
                    // is not newer is left alone.
                    if (incomingRevision != null && (heartbeat.isHost != peerProfile.isHost ||
                        incomingRevision > peerProfile.masterSinceMillis)) {
                      val nextPeer = peer.copy(profile = peerProfile.copy(
                          isHost = heartbeat.isHost,
                          masterSinceMillis = incomingRevision,
                      ))
                      // Only the sender's entry is replaced. The whole list is normalized so
                      // master state stays consistent, applied, and the role decision is then
                      // refreshed.
                      manager.applyDiscoveredPeers(
                          manager.normalizeMasterState(
                              manager.discoveredPeers.values.map { discoveredPeer ->
                                if (discoveredPeer.profile.sn == sourceSn) nextPeer else discoveredPeer
                              }),
                      )
                      manager.refreshCurrentRoleDecision()
                      val updatedProfile = manager.discoveredPeers[sourceSn]?.profile
                      // A log entry is written only when normalization actually left the sender's
                      // profile changed.
                      if (updatedProfile != null && updatedProfile != peerProfile) {
                        CoreLogger.i("MasterSlaveSyncManager",
                            "apply heartbeat isHost sn=$sourceSn isHost=${updatedProfile.isHost} revision=${updatedProfile.masterSinceMillis} localIsHost=${manager.localConfig?.localProfile?.isHost}")
                      }
                    }
                  }
                }
                val messageContext = coroutineContext
                // Failures while building or sending the ACK are caught and logged, so the cache,
                // directory and online-list steps below still run. The caught error is rethrown at
                // the end through getOrThrow.
                val result = runCatching {
                  val businessMessageManager = OrderSyncTaskService.businessMessageManager
                  val acknowledgedAtMillis = System.currentTimeMillis()
                  // The flag is null when this device is not host. As host it is false only when
                  // the sender's heartbeat carries a session and the ready entry for the sender
                  // matches both the token and that session. A heartbeat without a session
                  // therefore always yields true.
                  val replicaSnapshotRequired: Boolean? =
                    if (manager.latestRoleDecision?.localProfile?.isHost == true) {
                      val session = heartbeat.replicaSnapshotSession
                      val ready = if (session != null) {
                        ReplicaSnapshotDelivery.ready[message.sourceSn]
                      } else {
                        null
                      }
                      !(ready != null && ready.token == token && ready.session == session)
                    } else {
                      null
                    }
                  val ackBody = org.json.JSONObject()
                      .put("heartbeatId", heartbeat.heartbeatId)
                      .put("acknowledgedAtMillis", acknowledgedAtMillis)
                      .put("replicaSnapshotRequired",
                          replicaSnapshotRequired ?: org.json.JSONObject.NULL)
                      .put("replicaSnapshotSession",
                          heartbeat.replicaSnapshotSession ?: org.json.JSONObject.NULL)
                      .toString()
                  // The ACK's message id is derived from the heartbeat id, so a repeated ACK for
                  // the same heartbeat reuses one id.
                  val ack = businessMessageManager.buildMessage(
                      type = BusinessMessageType.DEVICE_HEARTBEAT_ACK,
                      body = ackBody,
                      messageId = "device_heartbeat_ack_${heartbeat.heartbeatId}",
                      targetSns = setOf(message.sourceSn),
                  )
                  val encoded = BusinessMessageCodec.encode(ack)
                  val queueStartedAt = System.nanoTime()
                  // The send guard rechecks cancellation of the original handling coroutine and
                  // the membership runtime.
                  val delivered = manager.sendToPeer(
                      message.sourceSn,
                      SyncPayload(SyncPayloadType.DATA, encoded),
                  ) {
                    messageContext.ensureActive()
                    OrderSyncTaskService.requireMembershipRuntime(manager, token)
                  }
                  RxJavaPlugins.diagnosticOrNull("heartbeat_ack_distribution message=$ack") {
                    " delivered=$delivered encodedSize=${encoded.length} elapsedNanos=${System.nanoTime() - queueStartedAt}"
                  }
                  // A send that reports not delivered becomes an IllegalStateException inside
                  // runCatching, which is then logged and rethrown at the end.
                  check(delivered) {
                    "设备心跳 ACK 发送未完成 token=$token message=$message"
                  }
                }.onFailure { error ->
                  if (error is CancellationException) throw error
                  CoreLogger.e(
                      "OrderSyncTaskService",
                      "设备心跳 ACK 失败 token=$token message=$message",
                      error,
                  )
                }
                coroutineContext.ensureActive()
                OrderSyncTaskService.requireMembershipRuntime(
                    manager, token,
                )
                // A backend identity cache entry is written only when the heartbeat carries a
                // backend device id and a non-blank sn. Remaining memory falls back from the
                // heartbeat to the cached value and then to 0.
                val backendDeviceId = heartbeat.backendDeviceId
                if (backendDeviceId != null && heartbeat.sn.isNotBlank()) {
                  val loadedCache = OrderSyncTaskService.loadPeerBackendDeviceIdentity(
                      token, message.sourceSn, manager,
                  )
                  val cache = OrderSyncTaskService.PeerBackendDeviceIdentity(
                      backendDeviceId,
                      heartbeat.sn,
                      heartbeat.remainingMemory
                          ?: loadedCache
                              ?.remainingMemory
                          ?: 0L,
                      manager,
                      token,
                  )
                  // The entry is saved under withUnchanged for the token, so a shop switch
                  // prevents a write into the wrong shop.
                  ShopDataScope.withUnchanged(token) { cache.save() }
                  val appContext = OrderSyncTaskService.applicationContext
                  if (appContext != null) {
                    // The online cache sync is scheduled as a recovery step keyed by the sender's
                    // sn rather than run inline.
                    OrderSyncTaskService.scheduleRecoverySteps(
                        manager,
                        token,
                        arrayOf(
                            Pair("peer-online-cache:" + heartbeat.sn, suspend {
                              OrderSyncTaskService.syncPeerDeviceOnlineShopCacheOnRelease(
                                  manager, token, appContext, heartbeat, cache,
                              )
                            }),
                        ),
                        null,
                    )
                  }
                  OrderSyncTaskService.notifyPeerDeviceOnlineIfServingMaster(cache)
                }
                coroutineContext.ensureActive()
                OrderSyncTaskService.requireMembershipRuntime(
                    manager, token,
                )
                // Device directory revisions are taken only from the device currently treated as
                // master.
                if (OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn)) {
                  val deviceDirectoryRevision = heartbeat.deviceDirectoryRevision
                  if (deviceDirectoryRevision != null) {
                    CoreDeviceDirectory.onMasterHeartbeat?.invoke(message.sourceSn, deviceDirectoryRevision)
                  }
                }
                coroutineContext.ensureActive()
                OrderSyncTaskService.requireMembershipRuntime(
                    manager, token,
                )
                heartbeat.authoritativeOnlineSns?.let { authoritativeOnlineSns ->
                  val currentShopId = ShopDataScope.currentShopIdOrNull()
                  // The authoritative online list is applied only when it names the current shop,
                  // the heartbeat claims host, and the sender is the current master. An empty
                  // local sn is passed when no role decision exists.
                  if (currentShopId != null && heartbeat.shopId == currentShopId &&
                      heartbeat.isHost == true &&
                      OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn)
                  ) {
                    val localSn = manager.latestRoleDecision?.localProfile?.sn.orEmpty()
                    ShopDataScope.withUnchanged(token) {
                      messageContext.ensureActive()
                      OrderSyncTaskService.requireMembershipRuntime(manager, token)
                      CoreDeviceOnlineStore.syncAuthoritativeOnlineSns(
                          applicationContext, authoritativeOnlineSns, message.sourceSn, localSn,
                      )
                    }
                  }
                }
                // The deferred ACK failure, if any, is rethrown here after the other heartbeat
                // work has finished.
                result.getOrThrow()
              }
            }
          }
        }
      }

      28 -> {
        val manager = requireNotNull(
            message.receivedSyncManager,
        ) {
          "设备心跳 ACK 缺少原管理器 message=$message"
        }
        val token = requireNotNull(
            message.receivedShopScopeToken,
        ) {
          "设备心跳 ACK 缺少原绑定 message=$message"
        }
        // The ACK must map to a current control context for its receiving manager and token;
        // otherwise it is rejected before decoding.
        val remoteContext = OrderSyncTaskService.requireControlRequestContext(
            manager, token,
        )
        remoteContext.requireCurrent()
        runCatching {
          DeviceHeartbeatCodec.decodeAck(message.body)
        }
          .onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                "OrderSyncTaskService",
                "设备心跳 ACK 解析失败 token=${remoteContext.token} message=$message",
                error,
            )
          }
          .getOrNull()?.let { parsedBody ->
            val deviceHeartbeatTracker = OrderSyncTaskService.deviceHeartbeatTracker
            // The confirmed state is read before the update so that a first transition to
            // confirmed can be detected below.
            val wasCommunicationConfirmed = deviceHeartbeatTracker
                .isCommunicationConfirmed(
                    message.sourceSn,
                )
            // Match the ACK to a pending heartbeat; a match resets the peer's miss counters.
            val heartbeatAckResult =
              if (message.sourceSn.isNotBlank() && parsedBody.heartbeatId.isNotBlank()) {
                // The tracker's peer state is read and changed under its lock. An ACK whose
                // heartbeat id is not pending for that peer gives an unacknowledged result.
                synchronized(deviceHeartbeatTracker.lock) {
                  val state = deviceHeartbeatTracker.peerStates[message.sourceSn]
                  val sentAtMillis = state?.pendingHeartbeatSentAtMillis?.get(parsedBody.heartbeatId)
                  if (state == null || sentAtMillis == null) {
                    DeviceHeartbeatAckResult()
                  } else {
                    // A match clears all pending heartbeats for the peer, not only the
                    // acknowledged one, and resets its miss counting. Round trip is the clock
                    // minus the send time, clamped at 0; for example, sent at 1000 and received at
                    // 1250 gives 250.
                    state.pendingHeartbeatSentAtMillis.clear()
                    state.consecutiveMisses = 0
                    state.lastMissCountedAtMillis = null
                    state.communicationConfirmed = true
                    DeviceHeartbeatAckResult(
                        true,
                        (deviceHeartbeatTracker.clock() - sentAtMillis).coerceAtLeast(0L),
                    )
                  }
                }
              } else {
                DeviceHeartbeatAckResult()
              }
            // An unmatched ACK is still recorded as inbound traffic. A matched one logs its round
            // trip only the first time for each peer, because the set's add returns false
            // afterwards.
            if (!heartbeatAckResult.acknowledged) deviceHeartbeatTracker.recordInbound(
                message.sourceSn,
            ) else if (OrderSyncTaskService.measuredHeartbeatPeerSns.add(message.sourceSn)) {
              CoreLogger.i("SyncTransferTrace",
                  "heartbeat_round_trip source=${message.sourceSn} heartbeatId=${parsedBody.heartbeatId} costMillis=${heartbeatAckResult.roundTripMillis}")
            }
            OrderSyncTaskService.updateMasterCommunicationState(
                remoteContext,
                message.sourceSn,
                true,
            )
            OrderSyncTaskService.applicationContext?.let { appContext ->
              remoteContext.requireCurrent()
              CoreDeviceOnlineStore.markDeviceOnline(
                  System.currentTimeMillis(),
                  appContext,
                  message.sourceSn,
              )
            }
            // Peer synchronization is scheduled only when this ACK moved the peer from unconfirmed
            // to confirmed.
            if (!wasCommunicationConfirmed && deviceHeartbeatTracker.isCommunicationConfirmed(
                    message.sourceSn,
                )
            ) {
              remoteContext.requireCurrent()
              OrderSyncTaskService.scheduleConfirmedPeerSynchronization(
                  remoteContext,
                  message.sourceSn,
                  true,
              )
            }
            val sourceSn = message.sourceSn
            // Snapshot recovery starts only when this device is a ready non-host whose selected
            // master is the ACK's sender.
            if (parsedBody.replicaSnapshotRequired == true) {
              remoteContext.requireCurrent()
              val decision = remoteContext.manager
                  .latestRoleDecision
              if (decision != null && decision.ready && decision.localProfile.isHost == false &&
                  decision.selectedMasterPeer?.profile?.sn == sourceSn) {
                var claimed = false
                var discardPreviousSnapshot = false
                // Under the master communication lock, recovery is claimed only when the sender is
                // the current master peer and the snapshot session matches. The ready flag and the
                // completed copy scope and session are cleared, so an interrupted recovery is not
                // mistaken for a finished copy.
                synchronized(OrderSyncTaskService.masterCommunicationLock) {
                  remoteContext.requireCurrent()
                  if (OrderSyncTaskService.currentMasterCommunicationSn == sourceSn &&
                      OrderSyncTaskService.replicaSnapshotSessionForMaster(
                          remoteContext,
                          sourceSn,
                      ) == parsedBody.replicaSnapshotSession) {
                    discardPreviousSnapshot = OrderSyncTaskService.currentMasterSnapshotReady
                    OrderSyncTaskService.currentMasterSnapshotReady = false
                    OrderSyncTaskService.completedAuthoritativeCopyScope = null
                    OrderSyncTaskService.completedAuthoritativeCopySession = null
                    claimed = true
                  }
                }
                if (claimed) {
                  // The heartbeat recovery state is reset only when a snapshot had been marked
                  // ready before this claim.
                  if (discardPreviousSnapshot) {
                    OrderSyncTaskService.replicaHeartbeatRecovery.reset()
                  }
                  val roleDataKey = OrderSyncTaskService.roleDataConvergenceKey(decision)
                  // Each recovery step checks that the role data key and the master are still the
                  // ones captured here.
                  val requireRecoveryCurrent = {
                    OrderSyncTaskService.requireReplicaRecoveryCurrent(remoteContext, roleDataKey, sourceSn)
                  }
                  OrderSyncTaskService.scheduleRecoverySteps(
                      remoteContext.manager,
                      remoteContext.token,
                      arrayOf(
                          Pair("replicaHeartbeat:$sourceSn", suspend {
                            OrderSyncTaskService.recoverMissingReplicaSnapshot(
                                remoteContext,
                                roleDataKey,
                                requireRecoveryCurrent,
                                sourceSn,
                                parsedBody,
                            )
                          }),
                      ),
                      null,
                  )
                }
              }
            }
          }
      }

      else -> {
        // Device-type change requests need a receive token whose shop matches the envelope. A
        // mismatch throws IllegalStateException before the manager is even read.
        val token = message.receivedShopScopeToken
            ?: throw IllegalArgumentException("DEVICE_TYPE_RECEIVE_TOKEN_MISSING message=$message")
        if (message.shopId != token.shopId) {
          throw IllegalStateException("设备用途请求店铺不匹配")
        }
        val manager = message.receivedSyncManager
            ?: throw IllegalArgumentException("DEVICE_TYPE_RECEIVE_RUNTIME_MISSING message=$message")
        val requestContext = OrderSyncTaskService.deviceTypeChangeSource(manager, token)
        requestContext.requireCurrent()
        val localProfile = checkNotNull(manager.latestRoleDecision).localProfile
        // Only the current host accepts the request, and only when it is addressed solely to this
        // device and sent directly by its author.
        check(localProfile.isHost == true) { "只有当前主机可以接收设备用途修改" }
        check(message.targetSns == setOf(localProfile.sn)) { "设备用途请求目标无效" }
        check(message.receivedFromSn == message.sourceSn) { "设备用途请求禁止中继或冒用来源" }
        // single throws when no business peer, or more than one, matches the sender, so an unknown
        // or duplicated sender rejects the request.
        val sourcePeer = manager.getBusinessPeers().single { peer -> peer.profile.sn == message.sourceSn }
        check(sourcePeer.profile.shopId == token.shopId) { "设备用途来源店铺不匹配" }
        // The device type is saved on IO under the request context's check. A failure is kept in
        // the result and logged rather than thrown, so a false result is still sent back.
        // Cancellation is rethrown.
        val saveResult = runCatching {
          val sourceSn = message.sourceSn
          val body = message.body
          val requireCurrent: () -> Unit = requestContext::requireCurrent
          withContext(Dispatchers.IO) {
            loadDeviceType(requireCurrent, body, token, sourceSn)
          }
        }.onFailure { error ->
          if (error is CancellationException) throw error
        }
        saveResult.exceptionOrNull()?.let { error ->
          CoreLogger.e("OrderSyncTaskService", "主机保存设备用途失败 message=$message", error)
        }
        requestContext.requireCurrent()
        // The reply echoes requestId and requestMessageId, plus this host's masterSinceMillis,
        // which the requester's id-0 branch compares with its recorded wait.
        val reply = JSONObject()
        reply["requestId"] = JSON.parseObject(message.body).getString("requestId")
        reply["requestMessageId"] = message.messageId
        reply["masterSinceMillis"] = localProfile.masterSinceMillis
        reply["success"] = saveResult.isSuccess
        val replyBody = reply.toJSONString()
        val businessMessageManager = OrderSyncTaskService.businessMessageManager
        val replyMessage = businessMessageManager.buildMessage(
            type = BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT,
            body = replyBody,
            targetSns = setOf(message.sourceSn),
        )
        // Every target must receive the reply; otherwise the failure is logged and thrown with the
        // request, the reply and the dispatch result.
        val dispatchResult = businessMessageManager.dispatch(replyMessage, token, requestContext)
        if (!dispatchResult.isAllSuccess) {
          val error = IllegalStateException(
              "DEVICE_TYPE_REPLY_DELIVERY_FAILED token=$token originalRequest=$message reply=$replyMessage result=$dispatchResult",
          )
          CoreLogger.e("OrderSyncTaskService", "设备用途结果未送达", error)
          throw error
        }
        message.suppressRelayAfterLocalHandling = true
      }
    }
  }

  /**
   * Each field is a shared instance bound to one id, so callers pick the branch by choosing the
   * field.
   */
  companion object {
    @JvmField
    val KDS_STATE: OrderSyncMessageHandler = OrderSyncMessageHandler(1)

    @JvmField
    val KDS_ORDER_EVENT: OrderSyncMessageHandler = OrderSyncMessageHandler(2)

    @JvmField
    val MASTER_ORDER_NOTICE: OrderSyncMessageHandler = OrderSyncMessageHandler(3)

    @JvmField
    val MASTER_DATA_SYNC_REQUEST: OrderSyncMessageHandler = OrderSyncMessageHandler(4)

    @JvmField
    val MASTER_DATA_SYNC_REQUEST_SECONDARY: OrderSyncMessageHandler = OrderSyncMessageHandler(5)

    @JvmField
    val MANUAL_STORE_RESULT: OrderSyncMessageHandler = OrderSyncMessageHandler(6)

    @JvmField
    val ORDER_AUDIT_STATUS_CHANGED: OrderSyncMessageHandler = OrderSyncMessageHandler(7)

    @JvmField
    val ORDER_AUDIT_STATUS_CHANGED_SECONDARY: OrderSyncMessageHandler = OrderSyncMessageHandler(8)

    @JvmField
    val DATABASE_CONTROL: OrderSyncMessageHandler = OrderSyncMessageHandler(9)

    @JvmField
    val SHOP_SYNC_CREDENTIALS: OrderSyncMessageHandler = OrderSyncMessageHandler(10)

    @JvmField
    val PAYMENT_RESULT: OrderSyncMessageHandler = OrderSyncMessageHandler(11)

    @JvmField
    val INVENTORY_LOCK: OrderSyncMessageHandler = OrderSyncMessageHandler(12)

    @JvmField
    val INVENTORY_CHANGED: OrderSyncMessageHandler = OrderSyncMessageHandler(13)

    @JvmField
    val TABLE_CLEAR_SETTINGS_REQUEST: OrderSyncMessageHandler = OrderSyncMessageHandler(14)

    @JvmField
    val MEMBER_HANDOVER_SETTINGS_REQUEST: OrderSyncMessageHandler = OrderSyncMessageHandler(15)

    @JvmField
    val MEMBER_HANDOVER_SETTINGS_RESPONSE: OrderSyncMessageHandler = OrderSyncMessageHandler(16)

    @JvmField
    val INVENTORY_CONFIGURATION_REQUEST: OrderSyncMessageHandler = OrderSyncMessageHandler(17)

    @JvmField
    val INVENTORY_CONFIGURATION_RESPONSE: OrderSyncMessageHandler = OrderSyncMessageHandler(18)

    @JvmField
    val GOODS_CHANGED: OrderSyncMessageHandler = OrderSyncMessageHandler(19)

    @JvmField
    val MEMBER_RECHARGE_CHANGED: OrderSyncMessageHandler = OrderSyncMessageHandler(20)

    @JvmField
    val MEMBER_DATA_CHANGED: OrderSyncMessageHandler = OrderSyncMessageHandler(21)

    @JvmField
    val STAFF_LOGIN_CLAIM_REGISTRY: OrderSyncMessageHandler = OrderSyncMessageHandler(22)

    @JvmField
    val STAFF_SESSION_REMOVE: OrderSyncMessageHandler = OrderSyncMessageHandler(23)

    @JvmField
    val STAFF_SESSION_SYNC_REQUEST: OrderSyncMessageHandler = OrderSyncMessageHandler(24)

    @JvmField
    val STAFF_SESSION_SNAPSHOT: OrderSyncMessageHandler = OrderSyncMessageHandler(25)

    @JvmField
    val NO_OP: OrderSyncMessageHandler = OrderSyncMessageHandler(26)

    @JvmField
    val DEVICE_HEARTBEAT: OrderSyncMessageHandler = OrderSyncMessageHandler(27)

    @JvmField
    val DEVICE_HEARTBEAT_ACK: OrderSyncMessageHandler = OrderSyncMessageHandler(28)

    @JvmField
    val INSTANCE: OrderSyncMessageHandler = OrderSyncMessageHandler(0)

    @JvmField
    val DEVICE_TYPE_CHANGE_REQUEST: OrderSyncMessageHandler = OrderSyncMessageHandler(29)

    /**
     * Always requires that the expectation's context is current. When disputeRequired is true, the
     * local profile must also still be the host with the same sn, master revision, business
     * protocol version and HMAC key id as master, or IllegalStateException is thrown with both
     * profiles.
     */
    @JvmStatic
    fun validateOrigin(expectation: DeviceControlRequestContext, disputeRequired: Boolean, master: SyncDeviceProfile) {
      expectation.requireCurrent()
      if (disputeRequired) {
        val current = expectation.manager.latestRoleDecision?.localProfile
        check(current != null && current.isHost == true && current.sn == master.sn &&
            current.masterSinceMillis == master.masterSinceMillis &&
            current.businessProtocolVersion == master.businessProtocolVersion &&
            current.businessHmacKeyId == master.businessHmacKeyId) {
          "BOOTSTRAP_SERVING_AUTHORITY_CHANGED original=" + master + " current=" + current
        }
      }
    }
  }
}
