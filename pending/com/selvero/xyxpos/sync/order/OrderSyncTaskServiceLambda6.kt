/*
 * A single callable carries up to three captured values and, when invoked, runs the branch that
 * [classId] selects on behalf of OrderSyncTaskService. Most branches are guards. They re-check
 * that the work is still current (coroutine active, shop data scope unchanged, leader fence or
 * role coordinator unchanged, request context current) and throw if it is not. A few branches do
 * work: they mark a device online, upsert a KDS device, build a dining-queue JSON snapshot, hand a
 * task completion to the receiver or compute an event id. Each branch casts its slots to fixed
 * types, so the classId and the slot contents must match or invoke fails with ClassCastException.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.pickup.PickupSync
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda1
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatPayload
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchangeReceive
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiveResult
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/** Shared body of several [OrderSyncTaskService] callbacks; [classId] selects the branch. */
class OrderSyncTaskServiceLambda6 : () -> Any? {
    /**
     * Values 0 through 19 each have their own branch in invoke. Any other value, including the 20
     * set by the authority constructor, runs the else branch.
     */
    @JvmField val classId: Int
    /**
     * The meaning of each slot depends on the branch. There is no slot1, so slot0, slot2 and slot3
     * carry all the captured state.
     */
    @JvmField val slot0: Any?
    @JvmField val slot2: Any?
    @JvmField val slot3: Any?

    constructor(context: CoroutineContext, manager: MasterSlaveSyncManager, token: ShopDataScopeToken) {
        // Branch 1 reads the context from slot0, the manager from slot2 and the token from slot3,
        // matching this assignment order.
        this.classId = 1
        this.slot0 = context
        val service = OrderSyncTaskService
        this.slot2 = manager
        this.slot3 = token
    }

    /**
     * Branch 20 has no case of its own, so it reaches the else branch, which expects the function
     * in slot0 and the authority in slot2.
     */
    constructor(authority: TableStatusSnapshotAuthority, token: ShopDataScopeToken, function: () -> Any?) {
        this.classId = 20
        this.slot0 = function
        this.slot2 = authority
        this.slot3 = token
    }

    /**
     * Branch 0 needs only the completion, the message and the token; the service argument is not
     * stored.
     */
    constructor(complete: SyncDataTaskComplete, service: OrderSyncTaskService, message: SyncMessage, token: ShopDataScopeToken) {
        this.classId = 0
        this.slot0 = complete
        this.slot2 = message
        this.slot3 = token
    }

    /**
     * The envelope may be null at construction, but branch 5 rejects a null envelope when invoked.
     */
    constructor(service: OrderSyncTaskService, key: OrderSyncTaskService.IncomingSyncTaskKey, result: SyncDataTaskReceiveResult, envelope: OrderSyncEnvelope?) {
        this.classId = 5
        this.slot0 = key
        this.slot2 = result
        this.slot3 = envelope
    }

    /**
     * The caller must pass a classId whose branch casts the slots to the types given here, in
     * slot0, slot2, slot3 order.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        this.classId = classId
        this.slot0 = first
        this.slot2 = second
        this.slot3 = third
    }

    /**
     * The second argument goes into slot3 and the third into slot2, the reverse of the other
     * generic constructor; the flag is not stored.
     */
    constructor(first: Any?, flag: Boolean, second: Any?, third: Any?, classId: Int) {
        this.classId = classId
        this.slot0 = first
        this.slot3 = second
        this.slot2 = third
    }

    /**
     * Guard branches return Unit, branch 14 returns a Boolean, branch 11 returns a JSONObject, and
     * branches 5 and 0 return whatever eventId and onComplete return.
     */
    override fun invoke(): Any? = when (classId) {
        // Cancellation and the shop-scope token are both checked before the function runs, so it
        // never runs for a cancelled coroutine or a changed shop scope.
        19 -> {
            val scope = slot0 as CoroutineScope
            val token = slot3 as ShopDataScopeToken
            val function = slot2 as () -> Any?
            scope.ensureActive()
            ShopDataScope.requireUnchanged(token)
            function()
            Unit
        }
        18 -> {
            val scope = slot0 as CoroutineScope
            val source = slot2 as OrderSyncTaskService.ServingMasterSource
            val token = slot3 as ShopDataScopeToken
            scope.ensureActive()
            // The cancellation check comes first, so a cancelled scope throws before the
            // serving-master check is reached.
            DatabaseBootstrapExchangeReceive.requireServingMaster(token, source)
            Unit
        }
        17 -> {
            val prepared = slot0 as DatabaseBootstrapExchange.Prepared
            val source = slot2 as OrderSyncTaskService.ServingMasterSource
            val token = slot3 as ShopDataScopeToken
            // The prepared exchange's origin is validated before the serving-master check for the
            // same token and source.
            prepared.validateOrigin()
            DatabaseBootstrapExchangeReceive.requireServingMaster(token, source)
            Unit
        }
        16 -> {
            val context = slot0 as CoroutineContext
            val source = slot2 as OrderSyncTaskService.ServingMasterSource
            val token = slot3 as ShopDataScopeToken
            // This is the same guard as branch 18, but it works from a CoroutineContext rather
            // than a scope.
            context.ensureActive()
            DatabaseBootstrapExchangeReceive.requireServingMaster(token, source)
            Unit
        }
        15 -> {
            val manager = slot0 as MasterSlaveSyncManager
            val token = slot2 as SyncLeaderFenceToken
            val message = slot3 as BusinessMessage
            // Reading the lateinit provider fails fast while it is not installed yet.
            PickupSync.managerProvider
            // Identity comparison: if the service's installed sync manager was replaced after
            // capture, this throws IllegalStateException.
            check(OrderSyncTaskService.syncManager === manager)
            // Only the still-installed manager is asked to validate the fence token against the
            // message's source serial.
            manager.requireValidatedRoleCoordinatorAuthority(token, message.sourceSn)
            Unit
        }
        14 -> {
            val manager = slot0 as MasterSlaveSyncManager
            val config = slot2 as PickupScreenConfig?
            val profile = slot3 as SyncDeviceProfile
            // Reading the lateinit provider fails fast while it is not installed yet.
            PickupSync.managerProvider
            // A manager that is no longer the installed one yields no local profile, which makes
            // the result false.
            val localProfile = if (OrderSyncTaskService.syncManager === manager) {
                manager.latestRoleDecision?.localProfile
            } else {
                null
            }
            // The result is true only when all of these match the incoming profile: serial number,
            // device type and shop; the terminal can play pickup; and the voice setting equals the
            // config. A differing shopId alone gives false.
            localProfile != null &&
                localProfile.sn == profile.sn &&
                localProfile.deviceType == profile.deviceType &&
                localProfile.shopId == profile.shopId &&
                PickupSync.canPlayPickupOnTerminal(localProfile) &&
                PickupLocalSettings.voice == config
        }
        13 -> {
            val callback = slot0 as () -> Any?
            val context = slot2 as DeviceControlRequestContext
            val peer = slot3 as SyncPeer
            // The callback runs before peer synchronization is scheduled for the peer's serial
            // number, with the flag false.
            callback()
            OrderSyncTaskService.scheduleConfirmedPeerSynchronization(context, peer.profile.sn, false)
            Unit
        }
        12 -> {
            val context = slot0 as CoroutineContext
            val manager = slot2 as MasterSlaveSyncManager
            val token = slot3 as SyncLeaderFenceToken
            context.ensureActive()
            // The fence tokens are compared with equals. A token from another lease or term raises
            // RoleDataConvergenceObsoleteException after the cancellation check.
            if (manager.currentLocalLeaderFenceToken() != token) {
                throw RoleDataConvergenceObsoleteException("成员确认来源任期已失效 fence=$token")
            }
            Unit
        }
        11 -> {
            val database = slot0 as CoreRoomDatabase
            val leaderFence = slot2 as SyncLeaderFenceToken
            val token = slot3 as ShopDataScopeToken
            val shopId = token.shopId
            // The branch must run inside a database transaction, and the fence must belong to the
            // same shop as the scope token; otherwise check throws IllegalStateException.
            check(database.inTransaction() && leaderFence.shopId == shopId)
            val dao = database.coreKeyValueDao()
            // Both keys must exist, or requireNotNull throws IllegalArgumentException. A clock
            // value that is not numeric makes toLong throw NumberFormatException.
            val configValue = requireNotNull(dao.getByKey(DiningQueueConfigManager.storageKey(shopId))).value
            val clock = requireNotNull(dao.getByKey("dining_queue:$shopId:clock")).value.toLong()
            // For example, a stored clock of "42" gives sequence 42 next to the stored config
            // string and the fence's leaseId.
            JSONObject().put("config", configValue).put("sequence", clock).put("leaseId", leaderFence.leaseId)
        }
        10 -> {
            val context = slot0 as Context
            val payload = slot2 as DeviceHeartbeatPayload
            val identity = slot3 as OrderSyncTaskService.PeerBackendDeviceIdentity
            // The heartbeat sender's serial number is stored with the backend device id taken from
            // the peer identity.
            CoreDeviceOnlineStore.markOnline(context, payload.sn, identity.backendDeviceId, null)
            Unit
        }
        9 -> {
            val manager = slot0 as MasterSlaveSyncManager
            val expectedKey = slot2 as String?
            val token = slot3 as SyncLeaderFenceToken
            val snapshot = manager.latestRoleDecision
            // A missing role decision gives a null key, so the check then passes only when
            // expectedKey is also null.
            val currentRoleCoordinator = if (snapshot == null) null else OrderSyncTaskService.roleDataConvergenceKey(snapshot)
            check(currentRoleCoordinator == expectedKey) { "切主恢复任期已变化 committed=$token current=${manager.latestRoleDecision}" }
            Unit
        }
        8 -> {
            val requestContext = slot0 as DeviceControlRequestContext?
            val manager = slot3 as MasterSlaveSyncManager
            val payload = slot2 as SyncMessage
            // With a captured context, that context must still be current. Without one, the branch
            // fails only if the manager already has a control context, so an unbound message
            // cannot run under a binding made later.
            if (requestContext != null) {
                requestContext.requireCurrent()
            } else if (OrderSyncTaskService.controlRequestContext(manager) != null) {
                throw CancellationException("未发布入站来源不能借后来绑定执行 shopId=${payload.shopId} source=${payload.fromSn}")
            }
            Unit
        }
        7 -> {
            val requestContext = slot0 as DeviceControlRequestContext?
            val command = slot2 as SyncMessage
            val recoverySource = slot3 as Lazy<BackendOrderRecoverySource>
            // A null context is rejected with IllegalArgumentException before any other check.
            if (requestContext == null) {
                throw IllegalArgumentException("CONTROL_SOURCE_RUNTIME_UNAVAILABLE")
            }
            requestContext.requireCurrent()
            // isInitialized keeps the guard from creating the recovery source; the source is
            // checked only if something already created it.
            if (recoverySource.isInitialized()) {
                recoverySource.value.requireCurrent()
            }
            // The command's shop must equal the request context's shop, or require throws
            // IllegalArgumentException.
            require(command.shopId == requestContext.token.shopId)
            Unit
        }
        6 -> {
            val requestContext = slot0 as DeviceControlRequestContext
            val envelope = slot2 as MasterSlaveSyncManager
            val serverSyncConfig = slot3 as BusinessMessage
            requestContext.requireCurrent()
            val decision = envelope.latestRoleDecision
            // The local device must be a host and not an AD_DISPLAY. The sender must be a known
            // peer that is also not an AD_DISPLAY.
            val localProfile = requireNotNull(decision?.localProfile)
            check(localProfile.isHost == true && localProfile.deviceType !== SyncDeviceType.AD_DISPLAY)
            val sn = serverSyncConfig.sourceSn
            check(envelope.knownPeers.any { peer -> peer.profile.sn == sn && peer.profile.deviceType !== SyncDeviceType.AD_DISPLAY }) {
                "库存设置来源不是已注册营业设备"
            }
            Unit
        }
        5 -> {
            val content = slot2 as SyncDataTaskReceiveResult
            val envelope = slot3 as OrderSyncEnvelope?
            val type = slot0 as OrderSyncTaskService.IncomingSyncTaskKey
            // A null envelope is rejected here with IllegalArgumentException.
            val decode = requireNotNull(envelope) { "Required value was null." }
            // The command id decoded from the content with the envelope is combined with the key's
            // shop and source to form the event id.
            val receiverDeviceSn = OrderSyncCodec.requireCommandId(content.content, decode)
            eventId(type.shopId, type.sourceSn, receiverDeviceSn)
        }
        4 -> {
            val requestContext = slot0 as DeviceControlRequestContext
            val envelope = slot2 as SyncLeaderFenceToken
            val backendOrderRecoverySource = slot3 as BackendOrderRecoverySource?
            requestContext.requireCurrent()
            // If the role coordinator token differs from the captured one, check throws
            // IllegalStateException with MASTER_CHANGED. The recovery source is checked only when
            // one was captured.
            check(requestContext.manager.currentRoleCoordinatorToken() == envelope) { "MASTER_CHANGED" }
            if (backendOrderRecoverySource != null) {
                backendOrderRecoverySource.requireCurrent()
            }
            Unit
        }
        3 -> {
            val context = slot0 as Context
            val token = slot2 as SyncLocalDeviceConfig
            val disposition = slot3 as CoreDevicePurposeSnapshot
            // Responsibilities and bound stall ids are resolved from the context and local config;
            // the last argument is a PickupSyncLambda1 with classId 22 that captures the purpose
            // snapshot and the config.
            KdsNotice.upsertDevice(
                context,
                token.sn,
                token.displayName,
                OrderSyncTaskService.resolveLocalKdsResponsibilities(context, token),
                OrderSyncTaskService.resolveLocalKdsBoundStallIds(context, token),
                PickupSyncLambda1(disposition, 22, token)
            )
            Unit
        }
        2 -> {
            val requestContext = slot0 as DeviceControlRequestContext
            val expectedKey = slot2 as String?
            val masterSn = slot3 as String?
            requestContext.requireCurrent()
            val d = requestContext.manager.latestRoleDecision
            // This follows branch 9's key comparison, but it checks the request context first and
            // throws RoleDataConvergenceObsoleteException that names the master serial number.
            if ((if (d == null) null else OrderSyncTaskService.roleDataConvergenceKey(d)) != expectedKey) {
                throw RoleDataConvergenceObsoleteException("心跳副本恢复原角色已失效 master=$masterSn token=${requestContext.token}")
            }
            Unit
        }
        1 -> {
            val opaqueContext = slot0 as CoroutineContext
            val manager = slot2 as MasterSlaveSyncManager
            val token = slot3 as ShopDataScopeToken
            // The cancellation check runs before the membership-runtime check, so a cancelled
            // context throws first.
            opaqueContext.ensureActive()
            OrderSyncTaskService.requireMembershipRuntime(manager, token)
            Unit
        }
        0 -> {
            val complete = slot0 as SyncDataTaskComplete
            val numbers = slot2 as SyncMessage
            val token = slot3 as ShopDataScopeToken
            val receiver = OrderSyncTaskService.taskReceiver
            // Holding the receiver's monitor serializes this completion with any other code that
            // synchronizes on the same receiver.
            synchronized(receiver) {
                receiver.onComplete(
                    complete,
                    OrderSyncTaskService.incomingTaskSessionScope(numbers, token)
                )
            }
        }
        else -> {
            val token = slot3 as ShopDataScopeToken
            val function = slot0 as () -> Any?
            val authority = slot2 as TableStatusSnapshotAuthority
            // The binding is required before the function runs. Afterwards, the authority resolved
            // for the token must equal the captured one, which catches an authority change during
            // the function.
            ShopDataScope.requirePublishedBinding(token)
            function()
            check(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) == authority)
            Unit
        }
    }
}
