package com.selvero.xyxpos.core.data.order.MutationRecoveryWorker

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Data-class key: the same database and token share one claim entry.
 */
data class Origin(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken
)
