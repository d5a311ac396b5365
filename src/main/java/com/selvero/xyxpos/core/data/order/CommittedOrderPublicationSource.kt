/*
 * Bundles a database, a shop scope token, an authority flag and an origin check, and
 * requireCurrent checks the scope binding first and the origin second.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class CommittedOrderPublicationSource(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val isAuthoritative: Boolean,
    val validateOrigin: () -> Unit,
) {
    fun requireCurrent() {
        // Revalidate both the retained scope binding and the transport origin.
        ShopDataScope.requirePublishedBinding(token)
        // This runs only if requirePublishedBinding returns normally, so an exception there skips
        // the origin check.
        validateOrigin()
    }
}
