/*
 * Bundles many small no-argument function bodies, each using one captured value chosen by
 * functionId. The bodies close or shut down resources, bump counters and flags, and compute the
 * time left in a discovery window. Others register a peer's backend identity under a lock, check
 * that a peer is still a sub device, encode and decode sync task payloads, and wait on a Glide
 * download. Each body casts the captured value to the type it expects.
 */
package com.selvero.xyxpos.sync.core

import androidx.compose.runtime.MutableIntState
import com.alibaba.fastjson.JSON
import com.bumptech.glide.request.RequestFutureTarget
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.ordersystem.PosApplicationLambda22
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.masterdata.MasterDataSettlementImpactPolicy
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.OrderSyncCodec
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.PeerBackendDeviceIdentity
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiveResult
import com.selvero.xyxpos.sync.task.SyncDataTaskResult
import java.io.File
import java.nio.channels.Selector
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

internal class LanSyncLocatorLambda2(
    private val capture: Any?,
    private val functionId: Int
) : Function0<Any?> {
  public override fun invoke(): Any? = when (functionId) {
      0 ->
          {
            (capture as Selector).close()
          }

      1 ->
          {
            ShiftCashStore.loadCashReserve((capture as
                    SettingCashDrawerInitialAmountTarget).shiftId)
          }

      2 ->
          {
            with(capture as MutableIntState) { intValue = intValue + 1 }
          }

      3 ->
          {
            (capture as LanDiscoveryResponder).executor.shutdownNow()
            // Stops the responder's executor with shutdownNow and returns Unit.
            Unit
          }

      4 ->
          {
            with(capture as LanDiscoveryWindow) {
              // Clamps the time left at zero; for example, a deadline of 1000 at time 900 gives
              // 100, and at time 1200 gives 0.
              val remaining = deadline - LanSyncLocator.monotonicMillis()
              if (remaining < 0L) 0L else remaining
            }
          }

      5 ->
          {
            if (
                MasterDataSettlementImpactPolicy.affectsSettlementConfig(capture
                        as LinkedHashSet<String>)
            ) {
                            // The notification fires only when at least one changed key in the set
                            // affects settlement configuration.
                            OrderSyncBridge.notifySettlementConfigChanged()
                        }
            Unit
          }

      6 ->
          {
            with(capture as Ref.BooleanRef) { this.element = true }
          }

      7 ->
          {
            capture as PeerBackendDeviceIdentity
            // The membership check runs before the put and inside the same lock, so if it throws,
            // the identity is not stored.
            synchronized(OrderSyncTaskService.peerBackendIdentityLock) {
                                OrderSyncTaskService.requireMembershipRuntime(capture.manager, capture.shopToken)
                                OrderSyncTaskService.peerBackendDeviceIdentityBySn.put(capture.deviceSn, capture)
                            }
            capture
          }

      8 ->
          {
            val result = capture as SyncDataTaskResult
            // Wraps the result under "result" with the fixed taskKind "RESULT" before serializing
            // it.
            JSON.toJSONString(mapOf("taskKind" to "RESULT", "result" to result))
          }

      9 ->
          {
            OrderSyncCodec.decode((capture as
                    SyncDataTaskReceiveResult).content)
          }

      10 ->
          {
            val peer = capture as SyncPeer
            val syncManager: MasterSlaveSyncManager? = OrderSyncTaskService.syncManager
            // Matches on serial number against the manager's current peer list; with no manager or
            // no match, the check is skipped.
            val latest = syncManager?.peers?.firstOrNull { existing ->
              existing.profile.sn == peer.profile.sn
            }
            if (latest != null) {
              val latestProfile = latest.profile
              // A peer that is no longer a sub device must not keep kitchen usage.
              check(latestProfile.deviceType == SyncDeviceType.SUB_DEVICE) {
                "\u5bf9\u7aef\u5df2\u79bb\u5f00\u53a8\u623f\u7528\u9014 sn=" + peer.profile.sn +
                    " old=" + peer.profile + " latest=" + latestProfile
              }
            }
            Unit
          }

      11 ->
          {
            // The captured function must return true; false raises IllegalStateException.
            if (!((capture as
                    PosApplicationLambda22).invoke() as
                    Boolean)) {
                throw IllegalStateException("\u540c\u6b65\u914d\u7f6e\u6e05\u9664\u672a\u63d0\u4ea4")
            }
            Unit
          }

      12 ->
          {
            // Blocks the calling thread for up to 30 seconds, and Future.get throws a
            // TimeoutException if the file is not ready by then.
            with(capture as RequestFutureTarget<File>) { get(30,
                        TimeUnit.SECONDS) }
          }

      else ->
          {
            (capture as List<*>).iterator()
          }
  }
}
