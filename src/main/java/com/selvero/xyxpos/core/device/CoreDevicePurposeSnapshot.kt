/*
 * An immutable purpose record for one shop scope. isCurrent also compares revision, so an older
 * publish is never current.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class CoreDevicePurposeSnapshot  (
    val token: ShopDataScopeToken,
    val type: BackendDeviceType,
    val revision: Long
) {
    val isCurrent get() = CoreDevicePurposeLifecycle.current() == this
}
