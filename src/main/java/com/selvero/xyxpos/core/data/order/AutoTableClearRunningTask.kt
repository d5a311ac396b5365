/*
 * Groups a running auto table clear task with its database, shop scope token, origin check
 * callback and the coroutine Job executing it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Job

data class AutoTableClearRunningTask(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val validateOrigin: () -> Unit,
    val task: AutoTableClearTask,
    val job: Job
)
