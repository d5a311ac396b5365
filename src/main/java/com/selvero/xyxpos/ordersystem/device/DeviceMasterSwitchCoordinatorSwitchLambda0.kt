/*
 * Runs the wrapped action and then records a reservation for the token's shop with the current
 * wall-clock time, key and note; a throwing action skips the reservation.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class DeviceMasterSwitchCoordinatorSwitchLambda0(
    private val action: () -> Unit,
    private val token: ShopDataScopeToken,
    private val key: String,
    private val note: String,
) : () -> Unit {
    override fun invoke() {
        action()
        DeviceMasterSwitchCoordinator.reservations.reserve(
            token.shopId,
            System.currentTimeMillis(),
            key,
            note,
        )
    }

}
