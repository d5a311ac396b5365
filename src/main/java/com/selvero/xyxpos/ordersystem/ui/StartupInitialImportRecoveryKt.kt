package com.selvero.xyxpos.ordersystem.ui

import android.content.Context
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The first import of a shop's data left unfinished by an earlier start: while its pending mark
 * stands, startup goes back to activation, which resumes the import, instead of the home page.
 */
object UtilInitialImportCoordinator {
    /** True when the shop of [token] still has an initial import to finish; the caller re-checks the scope. */
    fun resume(context: Context, token: ShopDataScopeToken): Boolean {
        return InitialDataImportStore.pending(context.applicationContext, token.shopId)
    }
}
