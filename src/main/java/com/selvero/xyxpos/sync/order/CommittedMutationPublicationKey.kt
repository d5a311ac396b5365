/*
 * Data class key: two instances are equal only when database, token and markerKey all match.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class CommittedMutationPublicationKey(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val markerKey: String
)
