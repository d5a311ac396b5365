/*
 * Wraps a function so it runs only under a shop-scope or authority check chosen by classId,
 * returning Unit for most kinds. Kinds 0 and 2 check the scope token both before and after the
 * call, so a shop switch during the call is also caught, while kinds 1 and 7 check only before.
 * Kinds 3 and 4 pass the function to ShopSyncCredentialsStore.validate as its origin check. Kind 5
 * demands local order mutation authority, kind 6 returns a Boolean, and kind 8 and above require a
 * published binding. The secondary constructor fixes the kind at 5.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore

class ShopInfoManagerLambda51(
    val classId: Int,
    val token: ShopDataScopeToken,
    val function: () -> Any,
) : () -> Any? {
    constructor(token: ShopDataScopeToken, function: () -> Any) : this(5, token, function)

    override fun invoke(): Any {
        return when (classId) {
            0 -> {
                ShopDataScope.requireUnchanged(expectedToken = token)
                function.invoke()
                ShopDataScope.requireUnchanged(expectedToken = token)
                return Unit
            }
            1 -> {
                ShopDataScope.requireUnchanged(expectedToken = token)
                // Kind 1 is the only kind that returns the function's own result.
                return function.invoke()
            }
            2 -> {
                if (token != null) {
                    ShopDataScope.requireUnchanged(expectedToken = token)
                }
                function.invoke()
                if (token != null) {
                    ShopDataScope.requireUnchanged(expectedToken = token)
                }
                return Unit
            }
            3 -> {
                ShopSyncCredentialsStore.validate(token = token, validateOrigin = { function() })
                return Unit
            }
            4 -> {
                ShopSyncCredentialsStore.validate(token = token, validateOrigin = { function() })
                return Unit
            }
            5 -> {
                // The check throws IllegalStateException unless order mutation authority is
                // local. Function runs only after it passes.
                check(
                    value = (OrderSyncBridge.resolveOrderMutationAuthority(expectedShopToken = token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
                ) { "排队只能由当前主POS办理 token=$token" }
                function.invoke()
                return Unit
            }
            6 -> {
                // The && short-circuits, so the function runs only while the token still equals
                // the currently captured one. A null current token or a changed shop returns false
                // without calling it, and a result that is not a Boolean throws
                // ClassCastException.
                return token == ShopDataScope.captureTokenOrNull() && function.invoke() as Boolean
            }
            7 -> {
                ShopDataScope.requireUnchanged(expectedToken = token)
                function.invoke()
                return Unit
            }
            8 -> {
                ShopDataScope.requirePublishedBinding(expectedToken = token)
                function.invoke()
                return Unit
            }
            else -> {
                // Kind 8 and every unlisted kind share this check, so a classId of 9 or a negative
                // value behaves like 8.
                ShopDataScope.requirePublishedBinding(expectedToken = token)
                function.invoke()
                return Unit
            }
        }
    }
}
