/*
 * Writes cached staff accounts through the codec only if they are pending for this session, then
 * clears the pending mark.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 仅当待写入的员工账户快照属于该会话时写入，写入后清除待写标记。
 */
internal fun PosStaffSession.persistPendingAccountSnapshot(
    session: PosStaffLoginSession,
    token: ShopDataScopeToken
) {
    val pendingAccounts = synchronized(currentLoginSessionLock) {
        cachedLoginStaffAccounts.takeIf {
            accountSnapshotPendingSessionId == session.sessionId
        }
    }
    if (pendingAccounts != null) {
        StaffLoginMessageCodec.replace(token, pendingAccounts)
        synchronized(currentLoginSessionLock) {
            // The mark is rechecked under the lock because another session may have set it during
            // the unlocked write, and that newer mark is kept.
            if (accountSnapshotPendingSessionId == session.sessionId) {
                accountSnapshotPendingSessionId = null
            }
        }
    }
}
