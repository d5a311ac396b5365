/*
 * Pairs a request id and a shop scope token with the policy describing the requested master data.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class MasterDataRequestIntent(
    val requestId: String,
    val shopToken: ShopDataScopeToken,
    val policy: MasterDataRequestPolicyIntent,
)
