/*
 * Pairs a ShopDataScopeToken with a transactionId and candidateSn, and construction throws
 * IllegalArgumentException if either string is blank.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class MasterBusinessHandoffIdentity(
    val token: ShopDataScopeToken,
    val transactionId: String,
    val candidateSn: String
) {
    init {
        require(transactionId.isNotBlank() && candidateSn.isNotBlank())
    }
}
