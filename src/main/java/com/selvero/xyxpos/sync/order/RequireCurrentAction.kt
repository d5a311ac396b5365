/*
 * Wraps a receiver and an integer selector as a no-argument function, so one class can stand for
 * many different zero-argument calls. invoke casts the stored receiver to the type its selector
 * expects, calls one method on it and returns that method's result. Selectors 0 to 26 are listed,
 * and any other value falls through to DeviceControlRequestContext.requireCurrent.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

/**
 * The receiver and classId must agree; a receiver of the wrong type is accepted here and fails
 * with ClassCastException only when invoke runs.
 */
class RequireCurrentAction(
    receiver: Any,
    private val classId: Int,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    private val receiver = receiver

    /**
     * Many selectors share a call (3 to 7 all reach DeviceControlRequestContext.requireCurrent).
     * For example, classId 9 casts to ShopDataScope and returns captureTokenOrNull(), which may be
     * null, while 99 or -1 take the else branch.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> (receiver as ShopSettingsOrigin).requireCurrent()
        1 -> (receiver as BackendOrderRecoverySource).requireCurrent()
        2 -> (receiver as BackendOrderRecoverySource).requireCurrent()
        3 -> (receiver as DeviceControlRequestContext).requireCurrent()
        4 -> (receiver as DeviceControlRequestContext).requireCurrent()
        5 -> (receiver as DeviceControlRequestContext).requireCurrent()
        6 -> (receiver as DeviceControlRequestContext).requireCurrent()
        7 -> (receiver as DeviceControlRequestContext).requireCurrent()
        8 -> (receiver as ShopDataScope).captureTokenOrNull()
        9 -> (receiver as ShopDataScope).captureTokenOrNull()
        10 -> (receiver as DeviceControlRequestContext).requireCurrent()
        11 -> (receiver as DeviceControlRequestContext).requireCurrent()
        12 -> (receiver as DeviceControlRequestContext).requireCurrent()
        13 -> (receiver as DeviceControlRequestContext).requireCurrent()
        14 -> (receiver as DeviceControlRequestContext).requireCurrent()
        15 -> (receiver as DeviceControlRequestContext).requireCurrent()
        16 -> (receiver as DeviceControlRequestContext).requireCurrent()
        17 -> (receiver as DeviceControlRequestContext).requireCurrent()
        // Selectors 18, 19 and 22 are the only ones that call into OrderSyncTaskService, and
        // invoke adds no synchronization of its own around these calls.
        18 -> (receiver as OrderSyncTaskService).closeStandaloneDiscoveryResponderLocked()
        19 -> (receiver as OrderSyncTaskService).releaseManagerLocked()
        20 -> (receiver as DeviceControlRequestContext).requireCurrent()
        21 -> (receiver as DeviceControlRequestContext).requireCurrent()
        22 -> (receiver as OrderSyncTaskService).currentMasterDataTransferRevision()
        23 -> (receiver as DeviceControlRequestContext).requireCurrent()
        24 -> (receiver as ShopSettingsOrigin).requireCurrent()
        25 -> (receiver as ShopSettingsOrigin).requireCurrent()
        26 -> (receiver as ShopSettingsOrigin).requireCurrent()
        else -> (receiver as DeviceControlRequestContext).requireCurrent()
    }
}
