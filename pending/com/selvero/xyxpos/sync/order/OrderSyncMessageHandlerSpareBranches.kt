/*
 * Handles a BusinessMessage according to the numeric handlerId fixed at construction. Id 12
 * validates a remote inventory lock set and applies it. Ids 22 and 25 pass the message straight to
 * OrderSyncTaskService, and id 24 answers a staff-session sync request. Any other id matches no
 * branch and does nothing. Branch 12 checks the shop scope at several points: the message shop,
 * the body shop, then requireUnchanged and withUnchanged around the write. A scope switch during
 * parsing therefore aborts the lock update. Failed checks throw through require, error or
 * IllegalStateException instead of returning, so callers see them as exceptions.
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
 * Branches 12 (INVENTORY_LOCK), 22 (STAFF_LOGIN_CLAIM_REGISTRY), 24 (STAFF_SESSION_SYNC_REQUEST) and
 * 25 (STAFF_SESSION_SNAPSHOT) of OrderSyncMessageHandler.handle in the first commit, word for word.
 * Their message types are not in this build's BusinessMessageType, so no handler of these ids is
 * registered or reached; they call GoodsInventoryManager.replaceRemoteOwnerLocks and the staff-session
 * steps handleStaffLoginClaimRegistry, sendStaffSessionSnapshot and handleStaffSessionSnapshot, which
 * no file of this build holds.
 */
class OrderSyncMessageHandlerSpareBranches(@JvmField val handlerId: Int) {
  suspend fun handle(message: BusinessMessage) {
    when (handlerId) {
      12 -> {
        // Prefers the scope token stamped on the received message. Only when that is null is the
        // current scope captured, and then the shop checks below compare against the live shop.
        val token = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
        val sourceSn = message.sourceSn
        require(message.shopId == token.shopId) {
          "INVENTORY_LOCK_MESSAGE_SHOP_MISMATCH"
        }
        val body = JSON.parseObject(message.body)
        // A missing "locks" array gives an empty list, not an error. Every element must be a JSON
        // object, otherwise the whole message fails with its position; for example, a bare number
        // as the third element gives "Invalid inventory lock at index=2".
        val locks = body.getJSONArray("locks")?.toList().orEmpty().mapIndexed { index, value ->
          val item = value as? JSONObject
              ?: error("Invalid inventory lock at index=$index")
          val targetText = item.getString("targetType").orEmpty()
          // Accepts either the exact enum constant name or its value compared ignoring case. An
          // empty or unknown text matches nothing and throws.
          val targetType = GoodsInventoryTargetType.entries.firstOrNull { candidate ->
            candidate.name == targetText || candidate.value.equals(
                targetText,
                ignoreCase = true,
            )
          } ?: error("Invalid inventory target type=$targetText")
          // getLong yields a boxed Long, so an absent key gives null and reaches the elvis error.
          // getBigDecimal for count behaves the same way.
          val targetId = item.getLong("targetId")
              ?: error("Missing inventory targetId at index=$index")
          val count = item.getBigDecimal("count")
              ?: error("Missing inventory count at index=$index")
          GoodsInventoryLockRequest(targetType, targetId, count)
        }
        // An absent, zero or negative shopId is rejected with the same exception.
        val bodyShopId = body.getLong("shopId")?.takeIf { shopId -> shopId > 0L }
            ?: throw IllegalStateException("Missing valid inventory lock shopId")
        // Absent trigger and ownerId become empty strings. Whether an empty value is accepted is
        // left to the policy checks below.
        val trigger = body.getString("trigger").orEmpty()
        val requestedOwnerId = body.getString("ownerId").orEmpty()
        require(bodyShopId == token.shopId) {
          "INVENTORY_LOCK_PAYLOAD_SHOP_MISMATCH"
        }
        // Throws if the shop scope has moved on since the token was taken, before any owner or
        // lock validation runs.
        ShopDataScope.requireUnchanged(token)
        // The owner id is namespaced by the sending node so that remote owners never collide.
        val lockSource = sourceSn.trim()
        // The trimmed source serial must be non-blank, at most 256 characters and free of ISO
        // control characters, because it becomes the prefix of the owner namespace.
        require(
            lockSource.isNotBlank() && lockSource.length <= 256 &&
                lockSource.none { character -> Character.isISOControl(character) },
        ) {
          "库存锁来源节点无效"
        }
        val ownerId = requestedOwnerId.trim()
        // Regex.matches requires the whole trimmed owner id to match the pattern, not just a part
        // of it.
        require(GoodsInventoryRemoteLockPolicy.OWNER_ID_PATTERN.matches(ownerId)) {
          "库存锁 ownerId 无效"
        }
        require(GoodsInventoryRemoteLockPolicy.ALLOWED_TRIGGERS.contains(trigger)) {
          "库存锁 trigger 无效"
        }
        // Each lock needs a positive targetId and a count of zero or more. Each (type, id) pair is
        // kept for the duplicate check on the next line.
        val targets = locks.mapIndexed { index, lock ->
          require(lock.targetId > 0L) { "库存锁目标无效 index=$index" }
          require(lock.count >= BigDecimal.ZERO) { "库存锁数量无效 index=$index" }
          Pair(lock.targetType, lock.targetId)
        }
        // Two entries for the same type and id reject the whole message instead of being merged.
        // For example, two locks on one target with counts 1 and 2 both fail.
        require(targets.distinct().size == targets.size) { "库存锁包含重复目标" }
        // Example: source "A1" and owner "o-7" give "A1:o-7".
        val namespacedOwnerId = "$lockSource:$ownerId"
        val lockRequests = locks.toList()
        // True only for renew triggers, and passed on as keepUnlistedOwnerLocks.
        val keepUnlistedOwnerLocks = GoodsInventoryRemoteLockPolicy.RENEW_TRIGGERS.contains(trigger)
        // Both parts were length-checked separately, so the joined id is checked again. A
        // 256-character source plus the colon and any owner exceeds 256 and fails here.
        require(namespacedOwnerId.isNotBlank() && namespacedOwnerId.length <= 256) {
          "库存锁 owner 无效"
        }
        require(namespacedOwnerId.none { character -> Character.isISOControl(character) }) {
          "库存锁 owner 包含控制字符"
        }
        // Applies the same conditions as the indexed pass above to the list that is handed on, but
        // without an index in the messages.
        lockRequests.forEach { lock ->
          require(lock.targetId > 0L) { "库存锁包含无效目标" }
          require(lock.count.signum() >= 0) { "库存锁数量必须是非负数" }
        }
        // The replace runs inside withUnchanged for the same token, tying the write to the scope
        // validated above.
        ShopDataScope.withUnchanged(token) {
          GoodsInventoryManager.replaceRemoteOwnerLocks(
              namespacedOwnerId,
              lockRequests,
              keepUnlistedOwnerLocks,
              token,
          )
        }
        CoreLogger.i(
            "OrderSyncTaskService",
            "inventory lock synced source=$sourceSn owner=$namespacedOwnerId count=${lockRequests.size} trigger=$trigger",
        )
      }

      22 -> {
        OrderSyncTaskService.handleStaffLoginClaimRegistry(message)
      }

      24 -> {
        val receivedBody = message.body
        // A blank or unparsable body gives null without throwing. Unlike branch 12, this branch
        // swallows parse errors through runCatching.
        val request = receivedBody.takeIf(String::isNotBlank)?.let {
          runCatching { JSON.parseObject(it) }.getOrNull()
        }?.let { parsedBody ->
          val requestId = parsedBody.getString("requestId").orEmpty()
          val requesterSn = parsedBody.getString("requesterSn").orEmpty()
          // A blank requestId or requesterSn drops the request. An absent sentAtMillis reads as 0
          // through getLongValue.
          if (requestId.isBlank() || requesterSn.isBlank()) {
            null
          } else {
            StaffSessionSyncRequestPayload(
                requestId,
                requesterSn,
                parsedBody.getLongValue("sentAtMillis"),
            )
          }
        }
        // A request is answered only when requesterSn equals the message's sourceSn, so the
        // snapshot goes back only to the node that sent the request.
        if (request != null && request.requesterSn == message.sourceSn) {
          val syncManager = OrderSyncTaskService.syncManager
          // Sends only when a manager exists and its latest role decision marks the local profile
          // as host. A null decision or profile counts as not host.
          if (syncManager != null && syncManager.latestRoleDecision?.localProfile?.isHost == true) {
            OrderSyncTaskService.sendStaffSessionSnapshot(request.requesterSn, request.requestId)
          }
        }
      }

      25 -> {
        OrderSyncTaskService.handleStaffSessionSnapshot(message)
      }
    }
  }
}
