/*
 * Runs one of five short background jobs, chosen by kind: broadcasting a master switch to business
 * peers, clearing the device access token after deactivation, resending sync credentials to one
 * peer, announcing a peer as online, or reporting inventory after an order mutation. Each branch
 * casts the three untyped fields differently, so callers must pass the types that kind expects.
 * The two secondary constructors do this for kinds 3 and 2. No branch suspends; each runs to the
 * end and either returns Unit or throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationScope
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.metrics.SyncTransportControlMetrics
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

// kind==0: 切主通知发送 kind==1: 后台撤销激活后清除设备凭据 kind==2: 补发通信凭据到分机 kind==3: 分机在线辅助通知 kind==4: 订单变更提交后上报库存
internal class OrderSyncTaskServiceCommitMasterSwitchLambda(val manager: Any?, val committed: Any?, val committedRequest: Any?, completion: Continuation<Any?>?, val kind: Int) : SuspendLambda(1, completion), (Continuation<Any?>) -> Any? {
    /**
     * Argument order differs from the primary constructor: the sync manager goes into manager, the
     * identity into committed and the request scope into committedRequest, matching the casts in
     * the kind 3 branch.
     */
    constructor(identity: OrderSyncTaskService.PeerBackendDeviceIdentity, manager: MasterSlaveSyncManager, token: ShopDataScopeToken, completion: Continuation<Any?>?) : this(manager, identity, token, completion, 3)

    /**
     * Places sn in manager, the scope token in committed and the request context in
     * committedRequest, as the kind 2 branch reads them; the token is used only for the shop id in
     * its warning.
     */
    constructor(sn: String, request: DeviceControlRequestContext, token: ShopDataScopeToken, completion: Continuation<Any?>?) : this(sn, token, request, completion, 2)

    override fun invoke(completion: Continuation<Any?>): Any? {
        // Builds a fresh instance bound to the given completion and runs its body at once; since
        // the body never suspends, Unit is returned directly and any exception from the branch
        // reaches the caller.
        OrderSyncTaskServiceCommitMasterSwitchLambda(manager, committed, committedRequest, completion, kind).invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                result.getOrThrow()
                run {
                    val jobContext = context
                    val syncManager = manager as MasterSlaveSyncManager
                    val token = committed as SyncLeaderFenceToken
                    val request = committedRequest as DeviceControlRequestContext
                    // A cancellation probe handed to every fence validation: ensureActive throws
                    // CancellationException once the job is no longer active.
                    val ensureStillActive = { jobContext.ensureActive() }
                    val elapsedRealtimeMillis = syncManager.elapsedRealtimeMillis
                    syncManager.validatePublishedMasterSwitch(ensureStillActive, token)            // 切主前校验
                    val commandBody = "switch_master_v3:" + JSONObject()            // 构建切主通知 body
                        .put("sn", token.leaderSn)
                        .put("epoch", token.epoch)
                        .put("leaseId", token.leaseId)
                    // 跳过广告屏
                    val targets =
                        syncManager.businessPeers
                            .filter { it.profile.deviceType != SyncDeviceType.AD_DISPLAY }
                            .map { it.profile.sn }
                    val startMs = elapsedRealtimeMillis()
                    val failures = ArrayList<String>()
                    // 逐个发送，单个失败不中断后续目标
                    for (peerSn in targets) {
                        // The fence is checked again before each send, inside the send callback
                        // and after it, so a switch that stops being valid part way through aborts
                        // the loop instead of finishing the broadcast.
                        syncManager.validatePublishedMasterSwitch(ensureStillActive, token)
                        val sent = try {
                            syncManager.sendToPeer(peerSn, SyncPayload(SyncPayloadType.COMMAND, commandBody)) {
                                syncManager.validatePublishedMasterSwitch(ensureStillActive, token)
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            CoreLogger.e("MasterSlaveSyncManager", "切主通知发送失败 fence=$token target=$peerSn body=$commandBody", error)
                            false
                        }
                        syncManager.validatePublishedMasterSwitch(ensureStillActive, token)
                        if (!sent) {
                            failures.add(peerSn)
                            CoreLogger.w("MasterSlaveSyncManager", "切主通知未送达 fence=$token target=$peerSn body=$commandBody")
                        }
                    }
                    // Clamped at zero so a clock that goes backwards never yields a negative
                    // duration. With 4 targets of which 1 failed, the metric records 4 attempted
                    // and 3 delivered.
                    val durationMs = (elapsedRealtimeMillis() - startMs).coerceAtLeast(0L) // 上报控制流量
                    SyncTransportControlMetrics.record(
                        token.shopId,
                        "SWITCH_MASTER_COMMAND",
                        "leader_topology",
                        "master_switch_broadcast",
                        targets.size,
                        targets.size - failures.size,
                        SyncTransportControlMetrics.utf8Bytes(commandBody),
                        durationMs
                    )
                    // Runs after the metrics are recorded, so partial failures are still reported
                    // before the IllegalStateException; with no targets the check passes.
                    check(failures.isEmpty()) { "切主通知部分未送达 committed=$token" }
                }
                return Unit
            }
            1 -> {
                result.getOrThrow()
                val scope = manager as DeviceDeactivationScope
                // Clearing is confirmed under the deactivated scope's binding generation, and the
                // persistence callback checks cancellation under that same generation.
                val confirmation: CoreAccessTokenConfirmation = ShopDataScope.withActiveBindingGeneration(scope.generation) {
                    CoreAccessTokenStore.confirmClearAccessToken()
                }
                val deviceContext = committed as Context
                val jobContext = committedRequest as CoroutineContext
                // Fails with IllegalStateException when persistence returns false, so the caller
                // cannot treat the token as cleared.
                check(
                    CoreAccessTokenStore.persistConfirmedAccessToken(deviceContext, confirmation) {
                        ShopDataScope.withActiveBindingGeneration(scope.generation) { jobContext.ensureActive() }
                    }
                ) { "后台撤销激活后清除设备凭据未提交" }
                return Unit
            }
            2 -> {
                result.getOrThrow()
                val sn = manager as String
                // Logs only when a result exists and it does not list sn among its successes; a
                // null result produces no warning.
                OrderSyncTaskService
                    .sendShopSyncCredentialsToPeer(committedRequest as DeviceControlRequestContext, sn)
                    ?.takeIf { result -> sn !in result.successSns }
                    ?.let { CoreLogger.w("OrderSyncTaskService", "补发通信凭据未送达 shopId=${(committed as ShopDataScopeToken).shopId} target=$sn result=$it") }
                return Unit
            }
            3 -> {
                result.getOrThrow()
                // Stops before any lookup if the job was already cancelled.
                context.ensureActive()
                val identity = committed as OrderSyncTaskService.PeerBackendDeviceIdentity
                val target = manager as MasterSlaveSyncManager
                val requestScope = committedRequest as ShopDataScopeToken
                // The identity is looked up again by its device SN, so the notice uses current
                // values; if the lookup yields null, nothing is sent.
                OrderSyncTaskService.loadPeerBackendDeviceIdentity(
                    requestScope,
                    identity.deviceSn,
                    target
                )?.let { current ->
                    try {
                        val status = PeerDeviceOnlineStatus(current.backendDeviceId, current.deviceSn, current.remainingMemory)
                        // A non-positive backend id or a blank SN throws IllegalArgumentException,
                        // which the catch below logs, so the listener is skipped; it is also
                        // skipped when no listener is registered.
                        require(current.backendDeviceId > 0L) { "分机在线状态缺少有效后台设备 ID" }
                        require(current.deviceSn.isNotBlank()) { "分机在线状态缺少有效设备 SN" }
                        OrderSyncBridge.peerDeviceOnlineListener?.invoke(status)
                    } catch (error: Throwable) {
                        // Only cancellation escapes; any other failure, listener errors included,
                        // is logged and the branch still returns Unit.
                        if (error is CancellationException) throw error
                        CoreLogger.e("OrderSyncTaskService", "分机在线辅助通知未完成 identity=$current", error)
                    }
                }
                return Unit
            }
            else -> {
                result.getOrThrow()
                run {
                    // Mutation types in this set never trigger an inventory report here; every
                    // other type does.
                    val fullBackgroundIndependentTypes = setOf(
                        OrderMutationType.UPDATE_SETTLEMENT,
                        OrderMutationType.COMPLETE_SETTLEMENT,
                        OrderMutationType.URGE_DISH,
                        OrderMutationType.REVOKE_PAYMENT,
                        OrderMutationType.PAYMENT_COMMIT,
                        OrderMutationType.RETRIEVE_HELD_ORDER,
                        OrderMutationType.UPDATE_REMARK,
                        OrderMutationType.UPDATE_DINERS,
                        OrderMutationType.UPDATE_DINING_TYPE,
                        OrderMutationType.UPDATE_MEMBER,
                        OrderMutationType.UPDATE_SERVICE_STAFF,
                        OrderMutationType.MOVE_ORDER,
                        OrderMutationType.SPLIT_ORDER
                    )
                    val envelope = manager as OrderMutationEnvelope
                    if (envelope.request.type !in fullBackgroundIndependentTypes) {
                        val submitted = committed as CoreRoomDatabase
                        // The reason tag is a fixed prefix followed by the lowercase type name.
                        // Locale.ROOT keeps it independent of the device language, so a type named
                        // ABC_DEF gives authoritative_abc_def.
                        GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                            submitted,
                            committedRequest as ShopDataScopeToken,
                            "authoritative_${envelope.request.type.name.lowercase(Locale.ROOT)}"
                        )
                    }
                }
                return Unit
            }
        }
    }
}
