package com.selvero.xyxpos.core.ui.authorization

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.selvero.xyxpos.core.log.CoreFlowTraceLambda5

/**
 * Opens the cash drawer under the grant the dispatcher is executing; the body (one open at a time
 * through [CoreCashDrawerActionKt.cashDrawerExecuting]) is the dispatch's case 13.
 */
internal fun CoreAuthorizedActionDispatcher.openCashDrawer(scope: LifecycleCoroutineScope, context: Context) {
    CoreFlowTraceLambda5(this, scope, context, 13).invoke()
}
