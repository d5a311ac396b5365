/*
 * Clears this device's local state after the backend revoked it, with every step pinned to the
 * binding generation the cleanup started from. The bound shop is read once up front.
 * runAuthoritativeDeactivationCleanup then gets one suspend step per concern: activation status,
 * access token, retry tasks, device type, the shop's business data, binding and language. A failed
 * step is logged with its step name, the target shop and the generation.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.ordersystem.PosApplicationLambda22
import com.selvero.xyxpos.setting.component.removeSyncDeviceTypeAfterRevoke
import com.selvero.xyxpos.setting.component.resetAppLanguage
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceCommitMasterSwitchLambda
import kotlinx.coroutines.currentCoroutineContext

/**
 * Local cleanup after the backend revoked this device: activation, credentials, the pending sync
 * work and device purpose, the bound shop's data, the binding and the language, each step under
 * the deactivation scope of the binding generation the cleanup started from.
 */
internal object DeviceDeactivationCleanup {
    /**
     * The suppression covers the casts of the lambda objects below to suspend () -> Unit.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun cleanup(context: Context, generation: Long): DeviceDeactivationCleanupResult {
        val appContext = context.applicationContext
        val scope = DeviceDeactivationScope(generation)
        // The calling coroutine's context, captured once and handed to the access-token step.
        val jobContext = currentCoroutineContext()
        // The shop whose data is cleared is the one bound when the cleanup starts.
        val targetShopId = ShopDataScope.withActiveBindingGeneration(generation) {
            // Null when no binding is stored or it names no shop; clearBusinessData then skips the
            // shop data.
            DeviceBindingStore.load(appContext)?.deptId
        }
        val completed = runAuthoritativeDeactivationCleanup(
            clearActivation = {
                ShopDataScope.withActiveBindingGeneration(scope.generation) {
                    CorePreferenceCache.clearCachedActivationStatus(appContext)
                }
            },
            clearAccessToken = OrderSyncTaskServiceCommitMasterSwitchLambda(scope, appContext, jobContext, null, 1)
                as suspend () -> Unit,
            cleanupSteps = listOf(
                "retryTasks" to (DeactivationLambda(appContext, scope, null) as suspend () -> Unit),
                "deviceType" to {
                    ShopDataScope.withActiveBindingGeneration(scope.generation) {
                        // Runs under the same generation check as the activation step, so it fails
                        // once the binding generation has moved on.
                        removeSyncDeviceTypeAfterRevoke(appContext)
                    }
                },
            ),
            clearBusinessData = {
                if (targetShopId != null) {
                    // Uses the shop captured before any step ran, since clearBinding may already
                    // have removed the stored binding.
                    PosApplicationLambda22(targetShopId, scope, appContext, 13).invoke()
                }
            },
            clearBinding = ClearBoundShopLambda(scope, appContext, null, 2) as suspend () -> Unit,
            clearLanguage = { resetAppLanguage(appContext) },
            onStepFailure = { step, failure ->
                CoreLogger.e(
                    "ShopContext",
                    "device deactivation cleanup failed step=$step targetShopId=$targetShopId " +
                        "generation=${scope.generation}",
                    failure,
                )
            },
        )
        // Reports the generation the cleanup started from, together with what the runner returned.
        return DeviceDeactivationCleanupResult(scope.generation, completed)
    }
}
