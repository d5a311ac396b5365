/*
 * Wraps one integer as an updater function: invoke casts its argument according to classId, where
 * 0 means ShopOrderFlowSettings with pickupNumberStart set and any other value means
 * PickupScreenConfig with columnCount set, and returns the copy.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

// Copies the given settings with number replaced; classId selects the settings type.
class SettingActivityExternalSyntheticLambda69(
    val number: Int,
    val classId: Int,
) : Function1<Any?, Any> {

    override fun invoke(p0: Any?): Any {
        return when (classId) {
            0 -> {
                // An argument of the other type throws ClassCastException.
                val shopOrderFlowSettings = p0 as ShopOrderFlowSettings
                shopOrderFlowSettings.copy(pickupNumberStart = this.number)
            }
            else -> {
                val pickupScreenConfig = p0 as PickupScreenConfig
                pickupScreenConfig.copy(columnCount = this.number)
            }
        }
    }
}
