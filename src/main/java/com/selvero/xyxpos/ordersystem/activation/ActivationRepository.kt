package com.selvero.xyxpos.ordersystem.activation

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.ordersystem.device.resolveTrustedDeviceBindingIdentity
import com.selvero.xyxpos.sync.model.SyncDeviceType

import retrofit2.SyncLocalConfigPrefs

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.selvero.xyxpos.ordersystem.device.ConnectionPool

object ActivationRepository {

    // 首次激活校验结束（无论结果）后完成
    @JvmField
    val initialIdentityCheck = CompletableDeferred<Unit>()

    // 未激活时逐步清理本地凭证，单步失败只记录日志，不影响其余步骤
    internal fun markInactive(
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
                    CorePreferenceCache.confirmAccessToken(null)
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
            deviceSn,
            ShopDataScope.bindingGenerationState.value,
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
            cached = bindingSnapshot,
            requestShopId = ShopDataScope.currentShopIdOrNull(),
            hardwareSn = deviceSn
        ) ?: return false
        loadLocalAssignedDeviceType(appContext) ?: return false
        return true
    }

    // 只有与固定用途一致（或未固定用途）的本地设备类型才被认可
    @JvmStatic
    fun loadLocalAssignedDeviceType(context: Context): SyncDeviceType? {
        val appContext = context.applicationContext
        val type = SyncLocalConfigPrefs(appContext).loadDeviceTypeOrNull() ?: return null
        val fixedPurpose = fixedAppDevicePurpose
        if (fixedPurpose == null || type == fixedPurpose) {
            return type
        }
        return null
    }

    internal suspend fun checkActivation(context: Context): ActivationCheckResult {
        val result = withContext(Dispatchers.IO, ActivationCheckLambda(context))
        // Reached for active, inactive and failed results, but not when cancellation
        // propagates. Once completed, later complete calls have no effect.
        initialIdentityCheck.complete(Unit)
        return result
    }

    /**
     * Takes the backend's token as the current one, issued when the request started, and schedules
     * its renewal before it expires; the confirmation carries its revision.
     */
    internal fun confirmAccessToken(
        accessToken: String,
        response: ActivationResponse,
        requestStartedAt: Long,
        @Suppress("UNUSED_PARAMETER") bindingGeneration: Long,
        @Suppress("UNUSED_PARAMETER") deviceSn: String,
        @Suppress("UNUSED_PARAMETER") bindingRefresh: DeviceShopBindingRefreshResult?,
    ): CoreAccessTokenConfirmation =
        CoreAccessTokenStore.confirmOAuthAccessToken(requestStartedAt, response.expiresInSeconds, accessToken)

    /**
     * The device is active for the shop of [verifiedBinding]: the activation is cached and the
     * result carries the binding, its refresh and the token confirmation.
     */
    internal fun markActive(
        bindingGeneration: Long,
        context: Context,
        deviceSn: String,
        bindingRefresh: DeviceShopBindingRefreshResult?,
        verifiedBinding: ConnectionPool?,
        tokenConfirmation: CoreAccessTokenConfirmation,
    ): ActivationCheckResult.Active {
        check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) { "设备绑定身份已变化，请重试" }
        // The shop token is checked only when a refresh result exists.
        if (bindingRefresh != null) {
            ShopDataScope.requireUnchanged(bindingRefresh.shopToken)
        }
        // The verified binding and its shop are required; a missing value throws before anything
        // is cached.
        val info = requireNotNull(verifiedBinding)
        val shopId: Long = (info.delegate as DeviceRemoteInfo).deptId!!
        CorePreferenceCache.saveCachedActivationStatus(context)
        CoreLogger.i("ActivationRepository", "activation response active shopId=$shopId cached=true")
        return ActivationCheckResult.Active(shopId, info, bindingRefresh, bindingGeneration, tokenConfirmation)
    }

    /**
     * Drops the cached activation of this device after the backend reported it inactive, under
     * [bindingGeneration]; true once it is dropped. The inactive check ([markInactive]) has
     * usually dropped the cached flag already, so the flag cannot tell whether there was one.
     */
    internal fun clearLocalActivation(context: Context, bindingGeneration: Long): Boolean =
        ShopDataScope.withActiveBindingGeneration(bindingGeneration) {
            CorePreferenceCache.clearCachedActivationStatus(context.applicationContext)
            true
        }

    /**
     * A fresh setup from the backend's binding: the old shop's data is cleared as needed and the
     * binding saved; returns the scope it was saved under.
     */
    internal suspend fun prepareFreshSetup(context: Context, result: ActivationCheckResult.Active): ShopDataScopeToken =
        prepareBinding(result, context) { appContext, info, generation ->
            DeviceShopBindingReconciler.prepareFreshActivation(generation, appContext, info)
        }
}
