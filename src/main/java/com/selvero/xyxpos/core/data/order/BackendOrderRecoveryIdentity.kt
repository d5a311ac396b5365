/*
 * Groups the shop scope token, manager instance, local serial, terminal code and master term.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class BackendOrderRecoveryIdentity(
    val token: ShopDataScopeToken,
    val managerInstanceId: String,
    val localSn: String,
    val terminalCode: String,
    val masterTerm: Long,
)
