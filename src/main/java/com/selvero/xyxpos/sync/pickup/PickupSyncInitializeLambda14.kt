/*
 * Keeps the shared pickup snapshot in PickupRuntime current and voices pickup calls on this
 * terminal. refreshLoop polls every three seconds. With a local leader fence it reads, publishes
 * and auto-calls itself; on display devices it asks the leader to read and stores this device's
 * screen setup. Failures are logged and mark the snapshot disconnected rather than ending the
 * loop, while cancellation still ends it. speakOnCall picks voice settings by device role and
 * hands the call to PickupLocalSettings.speak with a check that runs just before playback.
 * PickupSyncInitialize14 is the suspend function form that runs one loop per invocation.
 */
package com.selvero.xyxpos.sync.pickup

import kotlin.coroutines.Continuation
import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLocalScreen
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Context is kept for saving the local screen setup and loading voice settings, and no state lives
 * across calls apart from the two fields.
 */
class PickupSyncInitializeLambda14(
    // 捕获的提供者，本类中未读取。
    private val provider: Any,
    private val context: Context
){
    /**
     * 取餐快照刷新循环，作用域活跃期间每 3 秒一轮。
     *
     * 1. 同步管理器或店铺令牌缺失时，清空已有快照。
     * 2. 本机持有 Leader Fence 时，来源变化则在 PickupSync.scope 中启动规则加载，
     *    再经 [PickupSync.read]、[PickupSync.publish] 和 [PickupSync.autoCall]
     *    读取、发布并自动叫号。
     * 3. 否则仅广告屏和副屏向主机请求读取，并保存本机 SN 对应的屏位配置；
     *    没有显示来源时重置快照的来源字段。
     * 4. 取消异常向上抛出；其他异常记录日志，店铺令牌未变时重置快照的来源字段。
     */
    suspend fun refreshLoop( scope: CoroutineScope) {
        // 作用域活跃期间持续轮询。
        while (scope.isActive) {
            // Both values are read fresh each round, so a new manager or a shop switch takes
            // effect within one round.
            val manager = OrderSyncTaskService.syncManager
            // Inside the body scope names the shop token, while the while condition still reads
            // the coroutine scope parameter.
            val scope = ShopDataScope.captureTokenOrNull()
            // 管理器或令牌缺失时清空快照。
            if (manager == null || scope == null) {
                // Publishes a blank snapshot only when the current one still carries a nonzero
                // shop id, so idle rounds do not republish.
                if (PickupRuntime.snapshot.value.shopId != 0L) PickupRuntime.publish(PickupSnapshot())
            } else {
                try {
                    val lease = manager.currentLocalLeaderFenceToken()
                    // The rules reload below is keyed on this value, which is compared with the
                    // origin stored from an earlier round.
                    val origin = PickupSync.Origin(
                        manager,
                        scope,
                        CoreDatabaseManager.getDatabase(),
                        lease
                    )
                    if (lease != null) {
                        // Rules reload whenever the origin differs from the stored one, including
                        // the first round under a lease.
                        if (PickupSync.lastRulesOrigin != origin) {
                            // Stored before the launch so the next round, three seconds later,
                            // does not start a second reload while this one runs.
                            PickupSync.lastRulesOrigin = origin
                            // Launched separately so reading, publishing and auto-calling below do
                            // not wait for the rules.
                            PickupSync.scope.launch {
                                PickupSync.refreshRules(origin, true)
                            }
                        }
                        // The same snapshot is published and then auto-called, so calls match what
                        // was published.
                        val snapshot = PickupSync.read(origin)
                        PickupSync.publish(snapshot, origin)
                        PickupSync.autoCall(snapshot, origin)
                    } else {
                        val roles = setOf(SyncDeviceType.AD_DISPLAY, SyncDeviceType.SUB_DEVICE)
                        val localDevice = manager.latestRoleDecision?.localProfile?.deviceType
                        // 仅广告屏和副屏从主机读取快照。
                        if (localDevice in roles) {
                            val fence = manager.currentDisplaySourceFenceToken()
                            if (fence == null || fence.leaderSn == null) {
                                // Only the connected flag changes, and screens and other fields
                                // stay as they were.
                                PickupRuntime.publish(PickupRuntime.snapshot.value.copy(connected = false))
                            } else {
                                PickupSync.request("read")
                                // Throws if the role decision or profile has become null since the
                                // check above, and the Exception handler then logs and marks the
                                // snapshot disconnected.
                                val localSn = requireNotNull(manager.latestRoleDecision).localProfile!!.sn
                                // Looks in whatever snapshot PickupRuntime holds at this moment.
                                val screenConfig =PickupRuntime.snapshot.value.screens.firstOrNull { it.sn == localSn }
                                if (screenConfig!=null){
                                    val localScreen = PickupLocalScreen(scope.shopId,localSn, screenConfig)
                                    // 保存本机对应的屏位配置。
                                    PickupLocalSettings.saveScreen(context, localScreen)
                                }

                            }
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancelling the scope ends the loop instead of being logged as a
                    // failed round.
                    throw error
                } catch (error: Exception) {
                    com.selvero.xyxpos.core.log.CoreLogger.e(
                        "PickupSync",
                        "取餐刷新本轮结束 token=$scope",
                        error
                    )
                    // The snapshot is marked disconnected only if the shop token is still the one this round
                    // used. A failure from an old shop then leaves a newly switched shop's
                    // snapshot alone.
                    if (ShopDataScope.captureTokenOrNull() == scope) PickupRuntime.publish(
                        PickupRuntime.snapshot.value.copy(connected = false)
                    )
                }
            }
            // Also reached after a failed round, and the delay is cancellable, so cancellation can
            // end the loop here too.
            delay(3000L)
        }
    }
    /**
     * Voices a call only on the leader or on an ad display allowed to play pickup, while
     * sub-devices and every other role stay silent.
     */
    suspend fun speakOnCall(call: PickupCall) {
        // 取当前同步管理器，缺失时静默放弃播报。
        val manager = OrderSyncTaskService.syncManager ?: return
        // 无角色决策或本机信息时放弃。
        val decision = manager.latestRoleDecision ?: return
        val local = decision.localProfile ?: return
        // Null from any branch means nothing is spoken.
        val localScreen: PickupScreenConfig? = when (local.deviceType) {
            SyncDeviceType.LEADER -> {
                // 本机为主机时从本机加载播报设置。
                PickupLocalSettings.loadVoice(context, false)
            }
            SyncDeviceType.AD_DISPLAY  -> {
                // 广告屏需允许在本终端播报。
                if (PickupSync.canPlayPickupOnTerminal(local) ) {
                    PickupLocalSettings.loadVoice(context, true)
                } else {
                    null
                }
            }
            else -> null
        }
        // 加载到播报配置时才播报。
        localScreen?.let { config ->
            PickupLocalSettings.speak(context,
                call,
                config
            ) {
                // Still the same sync manager and the same voice settings when the queued
                // announcement is about to play.
                OrderSyncTaskService.syncManager === manager && PickupLocalSettings.voice == config
            }
        }
    }

}

/**
 * The pickup snapshot refresh loop the application launches on the pickup scope (every 3 seconds
 * while the scope is active). completion and id are the compiled lambda's and take no part.
 */
class PickupSyncInitialize14(
    private val provider: Any,
    private val context: Context,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    @Suppress("unused") private val id: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each invocation builds a new loop object and suspends until the scope stops being active or
     * is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        PickupSyncInitializeLambda14(provider, context).refreshLoop(scope)
    }
}
