/*
 * Runs one recovery step chosen by kind and passes the same database and shop token to each. Kind
 * 1 resumes confirmed handover commands. Kind 2 requests outgoing compaction of the sync event
 * ledger on the IO dispatcher. Any other value recovers staff-purpose removals.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ensureManager 中的恢复任务，由 kind 选择：
 * 1 恢复已确认的交班命令，2 在 IO 线程处理同步事件账本，其余恢复员工用途移除。
 */
class EnsureManagerRecoveryLambda(
    private val recoveryDatabase: CoreRoomDatabase,
    private val shopToken: ShopDataScopeToken,
    private val kind: Int
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (kind) {
            1 -> HandoverBusinessCommands.resumeConfirmed(recoveryDatabase, shopToken)
            2 -> withContext(Dispatchers.IO) {
                SyncEventLedger.requestOutgoingCompaction(recoveryDatabase, shopToken)
            }
            else -> OrderSyncTaskService.recoverStaffPurposeRemovals(recoveryDatabase, shopToken)
        }
    }
}
