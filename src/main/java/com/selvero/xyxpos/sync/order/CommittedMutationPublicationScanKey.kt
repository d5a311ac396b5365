/*
 * Like the publication key, but identity is Any, so equality rests on that object's equals.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class CommittedMutationPublicationScanKey(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val identity: Any
)
