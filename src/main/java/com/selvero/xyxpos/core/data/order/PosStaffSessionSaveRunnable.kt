/*
 * Saves a staff login session together with shared key-value rows. It then throws if the coroutine
 * was cancelled or if another login replaced the current session generation during the save.
 * Throwing after the write lets an enclosing transaction discard it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ensureActive

internal class PosStaffSessionSaveRunnable(
    private val database: CoreRoomDatabase,
    private val session: PosStaffLoginSession,
    private val sharedEntities: List<CoreKeyValueEntity>,
    private val context: CoroutineContext,
    private val generation: Long,
    private val pendingSession: PosStaffLoginSession
) : Runnable {
    override fun run() {
        val dao = database.coreKeyValueDao()
        dao.insertOrReplaceAll(PosStaffSession.toPersistenceEntities(session) + sharedEntities)
        // ensureActive throws CancellationException when the context's job is no longer active.
        context.ensureActive()
        // The generation is read under the session lock; pendingSession appears only in the
        // failure message.
        synchronized(PosStaffSession.currentLoginSessionLock) {
            check(PosStaffSession.currentLoginSessionGeneration == generation) {
                "登录保存期间会话已变化，回滚旧写入 sessionId=${pendingSession.sessionId}"
            }
        }
    }
}
