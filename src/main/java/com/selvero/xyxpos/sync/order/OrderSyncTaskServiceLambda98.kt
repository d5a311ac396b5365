/*
 * Checks a leader fence token against a manager, by classId. Value 0 throws IllegalStateException
 * once the manager's coordinator token has changed. Other values return whether this exact manager
 * instance is still OrderSyncTaskService's sync manager and still holds the token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.jvm.functions.Function0

internal class OrderSyncTaskServiceLambda98(
    private val manager: MasterSlaveSyncManager,
    private val token: SyncLeaderFenceToken,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (classId) {
            0 -> {
        if (manager.currentRoleCoordinatorToken() != token) {
            throw IllegalStateException("MASTER_CHANGED")
        }
        Unit
            }
            else -> {
        OrderSyncTaskService.syncManager === manager &&
            manager.currentRoleCoordinatorToken() == token
            }
        }
}
