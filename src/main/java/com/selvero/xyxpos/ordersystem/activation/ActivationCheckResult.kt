/*
 * Models the result of an activation check: an active device with its shop, verified binding and
 * token confirmation, an inactive device, or a failure carrying only a message.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult

import com.selvero.xyxpos.ordersystem.device.ConnectionPool

internal sealed class ActivationCheckResult {
    data class Active(
        val shopId: Long,
        val verifiedBinding: ConnectionPool,
        val bindingRefresh: DeviceShopBindingRefreshResult?,
        val bindingGeneration: Long,
        val tokenConfirmation: CoreAccessTokenConfirmation
    ) : ActivationCheckResult()

    /**
     * Unlike Failed, an inactive result still reports the binding generation.
     */
    data class Inactive(val bindingGeneration: Long) : ActivationCheckResult()
    data class Failed(val message: String) : ActivationCheckResult()
}
