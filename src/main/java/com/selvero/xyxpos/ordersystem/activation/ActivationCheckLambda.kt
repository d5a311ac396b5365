/*
 * Decides whether this device is activated. It reads the device serial and the stored binding,
 * asks the server for the serial's status, and reconciles the binding. It then either marks the
 * device inactive or confirms and persists an access token and marks it active. The binding
 * generation is captured before the request. Later writes run under withUnchangedBindingGeneration
 * against that generation, or against the reconciled binding's newer one. Any error other than
 * cancellation becomes a Failed result carrying a message. Two device-contract exceptions also
 * clear the cached activation status.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import android.content.Context
import android.os.SystemClock
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceAuthoritativeUnboundException
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceContractViolationException
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.resolveTrustedDeviceBindingIdentity
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal class ActivationCheckLambda(
    private val context: Context,
) : suspend (CoroutineScope) -> ActivationCheckResult {
    override suspend fun invoke(scope: CoroutineScope): ActivationCheckResult {
        return try {
            checkActivation()
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so it propagates instead of being reported as a failed
            // check.
            if (throwable is CancellationException) throw throwable
            failureResult(throwable)
        }
    }

    private suspend fun checkActivation(): ActivationCheckResult {
        val appContext = context.applicationContext
        val startedAt = SystemClock.elapsedRealtime()
        val deviceSn = DeviceIdentifierUtils
            .awaitDeviceSn(appContext)
            .trim()
        // Read before any network call, so writes can be refused if the binding changes while the
        // request is in flight.
        val requestGeneration = ShopDataScope.bindingGenerationState.value
        val binding = DeviceBindingStore
            .loadStrictFieldSnapshot(appContext)
            ?.let { resolveTrustedDeviceBindingIdentity(it, ShopDataScope.currentShopIdOrNull(), deviceSn) }
        // Checked after the binding snapshot is loaded; a blank serial returns Failed without
        // contacting the server.
        if (deviceSn.isBlank()) {
            CoreLogger.w("ActivationRepository", "activation request blocked: missing device sn")
            return ActivationCheckResult.Failed(
                appContext.getString(R.string.activation_fetch_failed_message),
            )
        }
        val bindingSn = binding?.sn.orEmpty()
        // The source label is only used in the timing log below.
        val source = if (bindingSn.isNotBlank()) "binding" else "first_install"
        if (bindingSn.isNotBlank()) {
            val trimmedBindingSn = bindingSn.trim()
            // The binding's serial is cached unconfirmed, and only when it passes the validity
            // check.
            if (DeviceIdentifierUtils.isValidDeviceSn(trimmedBindingSn)) {
                DeviceIdentifierUtils.updateCachedDeviceSn(trimmedBindingSn, confirmed = false, force = false)
            }
        }
        CoreLogger.d(
            "ActivationRepository",
            "activation_identity source=$source cost=${SystemClock.elapsedRealtime() - startedAt}ms",
        )
        // The request start time is later passed to confirmAccessToken.
        val request = SystemClock.elapsedRealtime()
        val payload = runCatching {
            CoreNetwork.createService(BaseApiService::class.java, PosNetworkConfig.defaultBaseUrl())
                .checkDeviceActiveStatus(deviceSn)
                .blockingFirst()
                as JSONObject
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Failures the policy accepts fall through to getOrElse and mark the device inactive
            // under the request generation. Any other failure is rethrown, and invoke turns it
            // into Failed.
            if (!ActivationRequestFailurePolicy.shouldTreatAsInactive(throwable)) throw throwable
        }.getOrElse {
            return ActivationRepository.markInactive(requestGeneration, appContext, deviceSn)
        }
        val parsed = parseActivationResponse(
            payload,
            appContext.getString(R.string.activation_fetch_failed_message),
            deviceSn,
        )
        val verifiedBinding = parsed.verifiedBinding
        ShopDataScope.withUnchangedBindingGeneration(requestGeneration) {
            // The queried serial is cached only if the binding generation is still the one read
            // before the request.
            DeviceIdentifierUtils.updateCachedDeviceSn(deviceSn, confirmed = false, force = false)
        }
        // The server-verified binding is reconciled only when a trusted local binding existed; on
        // a first install targetBinding stays null.
        val targetBinding = verifiedBinding?.takeIf { binding != null }?.let { trustedBinding ->
            DeviceShopBindingReconciler.refreshCurrentBinding(appContext, trustedBinding)
        }
        // If reconciliation produced a binding, its generation governs every later write;
        // otherwise the request generation does.
        val writeGeneration = targetBinding?.shopToken?.generation ?: requestGeneration
        if (!parsed.active) {
            return ActivationRepository.markInactive(writeGeneration, appContext, deviceSn)
        }
        val accessToken = parsed.accessToken
        // The token is confirmed before the background persist and the active mark, and both of
        // those use its result.
        val accessTokenConfirmation = ShopDataScope.withUnchangedBindingGeneration(writeGeneration) {
            ActivationRepository.confirmAccessToken(accessToken, parsed, request, writeGeneration, deviceSn, targetBinding)
        }
        CoreAccessTokenStore.persistInBackground(
            appContext,
            accessTokenConfirmation,
            "activation generation=$writeGeneration sn=$deviceSn binding=${targetBinding?.shopToken}",
        ) {
            CoreLogger.d(
                "ActivationRepository",
                "activation token persisted generation=$writeGeneration sn=$deviceSn binding=${targetBinding?.shopToken}",
            )
        }
        return ShopDataScope.withUnchangedBindingGeneration(writeGeneration) {
            ActivationRepository.markActive(
                writeGeneration,
                appContext,
                deviceSn,
                targetBinding,
                verifiedBinding,
                accessTokenConfirmation,
            )
        }
    }

    private fun failureResult(throwable: Throwable): ActivationCheckResult {
        // Only these two exception types clear the cached activation status; other failures leave
        // it untouched.
        if (
            throwable is DeviceContractViolationException ||
            throwable is DeviceAuthoritativeUnboundException
        ) {
            CorePreferenceCache.clearCachedActivationStatus(context)
        }
        CoreLogger.w("ActivationRepository", "activation request failed: ${throwable.message}")
        // Uses the failure's own text when it has one, otherwise the generic fetch-failed message.
        val message = requestFailureTextOrNull(throwable)
            ?.resolve(context)
            ?: context.getString(R.string.activation_fetch_failed_message)
        return ActivationCheckResult.Failed(message)
    }
}
