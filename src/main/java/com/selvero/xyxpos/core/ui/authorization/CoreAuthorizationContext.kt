/*
 * Holds the shop scope token, session and operator that an authorization runs under.
 */
package com.selvero.xyxpos.core.ui.authorization

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 授权时的当前操作上下文。
 */
data class CoreAuthorizationContext(
    val token: ShopDataScopeToken,
    val sessionId: String?,
    val operatorId: Long?,
) {
    /**
     * Empty, so extensions can hang static-style helpers on the type.
     */
    companion object
}
