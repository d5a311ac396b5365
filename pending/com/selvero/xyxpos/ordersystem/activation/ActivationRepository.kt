package com.selvero.xyxpos.ordersystem.activation

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.ordersystem.device.resolveTrustedDeviceBindingIdentity
import com.selvero.xyxpos.sync.model.SyncDeviceType

import retrofit2.`OkHttpCall$1`

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ConnectionPool

object ActivationRepository {

    /**
     * Skip
     */
    @JvmField
    val startupVerification = ConnectionPool(6, false)

    // 首次激活校验结束（无论结果）后完成
    @JvmField
    val initialIdentityCheck = CompletableDeferred<Unit>()

    // 未激活时逐步清理本地凭证，单步失败只记录日志，不影响其余步骤
    private fun markInactive(
        bindingGeneration: Long,
        context: Context,
        deviceSn: String
    ): ActivationCheckResult.Inactive {
        // Shared origin check: both cleanup steps and the background token write re-check the SN
        // origin under the generation captured at startup.
        fun requireOrigin() {
            ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
                DeviceBindingStore.requireDeviceSnOrigin(deviceSn)
            }
        }
        // Each step has its own try, so a failed preference clear still lets the token clear run.
        // The mapped list is discarded.
        listOf<Pair<String, () -> Unit>>(
            "activation" to {
                ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
                    requireOrigin()
                    CorePreferenceCache.clearCachedActivationStatus(context)
                }
            },
            "accessToken" to {
                val confirmation = ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
                    CoreAccessTokenConfirmation.Cleared(bindingGeneration, deviceSn)
                }
                CoreAccessTokenStore.persistInBackground(
                    context,
                    confirmation,
                    "activation inactive generation=$bindingGeneration sn=$deviceSn",
                    ::requireOrigin
                )
            }
        ).mapNotNull { (step, action) ->
            try {
                action()
                Unit
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e(
                    "ActivationRepository",
                    "权威未激活回执的本地凭证清理失败 step=$step",
                    e
                )
                null
            }
        }
        // Inactive carries the startup generation even when a cleanup step failed.
        return ActivationCheckResult.Inactive(bindingGeneration)
    }

    private fun startupIdentity(context: Context): StartupActivationIdentity {
        // The generation is read only after the SN wait returns, so it reflects the state at that
        // point.
        val deviceSn = DeviceIdentifierUtils.awaitDeviceSn(context).trim()
        return StartupActivationIdentity(
            ShopDataScope.bindingGenerationState.value,
            deviceSn,
            PosNetworkConfig.defaultBaseUrl()
        )
    }

    @JvmStatic
    fun canContinueOffline(context: Context): Boolean {
        val appContext = context.applicationContext
        // Offline use needs all four: a cached active flag, a strict binding snapshot, a trusted
        // identity for the current shop and SN, and an accepted device type. Any miss returns
        // false.
        if (!CorePreferenceCache.getCachedActivationActive(appContext)) {
            return false
        }
        val deviceSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
        val bindingSnapshot = DeviceBindingStore.loadStrictFieldSnapshot(appContext) ?: return false
        resolveTrustedDeviceBindingIdentity(
            snapshot = bindingSnapshot,
            activeShopId = ShopDataScope.currentShopIdOrNull(),
            localDeviceSn = deviceSn
        ) ?: return false
        loadLocalAssignedDeviceType(appContext) ?: return false
        return true
    }

    // 只有与固定用途一致（或未固定用途）的本地设备类型才被认可
    @JvmStatic
    fun loadLocalAssignedDeviceType(context: Context): SyncDeviceType? {
        val appContext = context.applicationContext
        val type = `OkHttpCall$1`(appContext).loadDeviceTypeOrNull() ?: return null
        val fixedPurpose = fixedAppDevicePurpose
        if (fixedPurpose == null || type == fixedPurpose) {
            return type
        }
        return null
    }

    suspend fun checkActivation(context: Context): ActivationCheckResult {
        val result = withContext(Dispatchers.IO) {
            val identity = startupIdentity(context)
            val bindingGeneration = identity.bindingGeneration
            val deviceSn = identity.deviceSn
            try {
                val response = ActivationRemoteDataSource.requestActivation(identity)
                if (!response.active) {
                    return@withContext markInactive(bindingGeneration, context, deviceSn)
                }
                val bindingRefresh = DeviceBindingStore.refreshShopBinding(context, response.verifiedBinding)
                // This is read after refreshShopBinding because the refresh may move the
                // generation. The token is tied to this value, not the startup one.
                val committedGeneration = ShopDataScope.bindingGenerationState.value
                // 令牌只在绑定代次未变化时才允许落盘
                fun requireTokenOrigin() {
                    ShopDataScope.withUnchangedBindingGeneration(committedGeneration) {
                        DeviceBindingStore.requireRefreshOrigin(deviceSn, bindingRefresh)
                    }
                }
                // The write runs in the background, with requireTokenOrigin passed along as its
                // origin check.
                CoreAccessTokenStore.persistInBackground(
                    context,
                    CoreAccessTokenConfirmation.Confirmed(committedGeneration, deviceSn, response.accessToken),
                    "activation active generation=$committedGeneration sn=$deviceSn",
                    ::requireTokenOrigin
                )
                ActivationCheckResult.Resolved(isActive = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only a recognised credential failure clears local state. Other errors return
                // Retryable and leave the cached activation and token untouched.
                if (ActivationRequestFailurePolicy.shouldTreatAsInactive(error)) {
                    markInactive(bindingGeneration, context, deviceSn)
                } else {
                    ActivationCheckResult.Retryable(error)
                }
            }
        }
        // Reached for active, inactive and retryable results, but not when cancellation
        // propagates. Once completed, later complete calls have no effect.
        initialIdentityCheck.complete(Unit)
        return result
    }
}
