/*
 * Runs one of five suspendable jobs, chosen by the integer variant and executed by invoke. The
 * constructor arguments have no fixed meaning, and each branch casts them to what it needs.
 * Variant 0 forwards to a policy's configure call, and 1 ends a pending press interaction. Variant
 * 2 applies table-clear settings on the IO dispatcher. Variant 3 merges a freshly loaded master
 * connection state into UI state, and any other value pulls the authoritative database from the
 * selected master.
 */
package com.selvero.xyxpos.core.data.goods

import android.content.Context
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.TransferredImageIndexLoader
import com.selvero.xyxpos.ordersystem.device.MasterConnectionUiState
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.order.OrderPaymentResultDurabilityPolicy
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.copyAuthoritativeDatabaseFromMaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * A variant paired with argument types its branch does not expect fails with ClassCastException
 * when invoke runs, not at construction.
 */
class ReconcileCurrentSettingsCoroutine(private val variant: Int, private val requests: Any?, private val clearConfiguredOnly: Boolean, private val routingToken: Any?, private var coordinator: Any? = null) {

    suspend operator fun invoke(): Any? {
        when(variant) {
            0 -> {
                // Variant 0 needs coordinator to be set, and returns whatever configure returns.
                return (coordinator as OrderPaymentResultDurabilityPolicy).configure(requests as List<Nothing>, clearConfiguredOnly, routingToken as ShopDataScopeToken)
            }
            1 -> {
                val pressState = requests as MutableState<PressInteraction.Press?>
                val interaction = pressState.value
                    // With no pending press nothing is emitted and Unit is returned.
                    if (interaction != null) {
                        (routingToken as MutableInteractionSource?)?.emit(if (clearConfiguredOnly) PressInteraction.Release(interaction) else PressInteraction.Cancel(interaction))
                        // Clearing the state makes a repeat call a no-op.
                        pressState.value = null
                    }
                return Unit
            }
            2 -> {
                val tokenToApply = routingToken as ShopDataScopeToken
                val ctx = requests as Context
                try {
                                    withContext(Dispatchers.IO) {
                                        AutoTableClearCoordinator.reconcileCurrentSettings(tokenToApply, clearConfiguredOnly, ctx)
                                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    CoreLogger.e("AutoTableClear", "清台设置应用失败 token=$tokenToApply", error)
                }
                return Unit
            }
            3 -> {
                val connection = (requests as MutableState<CoreMasterConnectionState>).value
                // Here the flag acts as a gate: the refresh runs only when it is true and the
                // connection is not version blocked.
                if (!clearConfiguredOnly || connection.versionBlocked) return Unit
                try {
                    val context = coordinator as Context
                    // The token is captured on the calling thread, before the switch to IO.
                    val token = ShopDataScope.captureToken()
                    val next = withContext(Dispatchers.IO) { TransferredImageIndexLoader.masterConnectionState(context, token) }
                    val uiState = routingToken as MutableState<MasterConnectionUiState>
                    val current = uiState.value
                    // A known master on either side wins; selection is only required while none is known.
                    val hasKnownMaster = current.hasKnownMaster || next.hasKnownMaster
                    // Example: current has no known master and needs selection, and next knows a
                    // master. Then hasKnownMaster is true and requiresMasterSelection is false.
                    val requiresMasterSelection = !hasKnownMaster && (current.requiresMasterSelection || next.requiresMasterSelection)
                    uiState.value = MasterConnectionUiState(requiresMasterSelection, hasKnownMaster)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e("MasterConnectionScreen", "读取主机选择展示状态失败，保留当前页面", error)
                }
                return Unit
            }
            else -> {
                val authoritativePeerSnList = emptyList<String>()
                val runtime = requests as DeviceControlRequestContext
                val requested = routingToken as ShopDataScopeToken
                // The runtime must still be current before the membership check and the database
                // copy run.
                runtime.requireCurrent()
                OrderSyncTaskService.requireMembershipRuntime(runtime.manager, requested)
                val manager = runtime.manager
                val decision = manager.latestRoleDecision
                val master = decision?.selectedMasterPeer?.profile?.sn.orEmpty()
                // A null isHost also returns the empty result, because only an explicit false
                // counts as a non-host device.
                if (decision == null || !decision.ready || decision.localProfile.isHost != false || master.isBlank()) return OrderSyncTaskService.emptyBusinessMessageDispatchResult()
                return try {
                    OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(runtime, master, clearConfiguredOnly)
                    // On success the master appears in the second and third lists and the fourth
                    // is empty. On failure the third and fourth lists swap roles.
                    BusinessMessageDispatchResult("", listOf(master), listOf(master), authoritativePeerSnList)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e("OrderSyncTaskService", "主动获取主 POS 权威数据库失败 shopId=${requested.shopId} master=$master", error)
                    BusinessMessageDispatchResult("", listOf(master), authoritativePeerSnList, listOf(master))
                }
            }
        }
    }
}
