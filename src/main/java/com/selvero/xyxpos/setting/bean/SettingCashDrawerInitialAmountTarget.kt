/*
 * Ties an initial cash amount to a shop scope, shift, staff member and login session.
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

data class SettingCashDrawerInitialAmountTarget(
    val shopScope: ShopDataScopeToken,
    val shiftId: String,
    val staffId: Long,
    val loginSessionId: String,
    val initialAmount: BigDecimal,
)
