package com.selvero.xyxpos.core.ui.authorization

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda5
import com.selvero.xyxpos.core.print.cashdrawer.FenraVelCashDrawerSupport

/**
 * Opens the cash drawer under the grant the dispatcher is executing; the body (one open at a time
 * through [CoreCashDrawerActionKt.cashDrawerExecuting]) is the dispatch's case 13.
 */
internal fun CoreAuthorizedActionDispatcher.openCashDrawer(scope: LifecycleCoroutineScope, context: Context) {
    CoreFlowTraceLambda5(this, scope, context, 13).invoke()
}

/**
 * The authorized open itself (run on IO by RecompositionRunnerCoroutine.cashDrawerAuthorization):
 * the grant must still be current and the shop unchanged; then the device's cash drawer is kicked
 * (built-in node or USB-RJ11 converter). A device without one fails with the drawer's message.
 */
internal fun CoreAuthorizedActionDispatcher.run(shopToken: ShopDataScopeToken, grant: CoreActionGrant) {
    check(isGrantCurrent(grant)) { "CASH_DRAWER_AUTHORIZATION_STALE" }
    ShopDataScope.requireUnchanged(shopToken)
    FenraVelCashDrawerSupport.open()
}
