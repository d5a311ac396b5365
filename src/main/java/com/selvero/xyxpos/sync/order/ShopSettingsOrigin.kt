/*
 * Ties a shop settings operation to its database, device control request, leader fence token and
 * coroutine context. The request carries a validation that checks the context is still active and
 * the source is still current. requireSource additionally requires the role coordinator token to
 * equal the fence, throwing IllegalStateException otherwise.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

class ShopSettingsOrigin(
    val database: CoreRoomDatabase,
    context: DeviceControlRequestContext,
    val fence: SyncLeaderFenceToken,
    val execution: CoroutineContext,
) {
    val request = context.withExecutionValidation {
        execution.ensureActive()
        requireSource()
    }

    fun requireCurrent() {
        execution.ensureActive()
        requireSource()
    }

    fun requireSource() {
        request.requireCurrent()
        check(request.manager.currentRoleCoordinatorToken() == fence) {
            "门店配置原主机任期已变化 token=${request.token} fence=$fence"
        }
    }
}
