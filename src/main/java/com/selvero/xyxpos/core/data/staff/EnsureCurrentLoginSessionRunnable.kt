/*
 * Persists a login session to the key-value store, then confirms the generation captured earlier
 * is still current, and fails if the login changed meanwhile.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

import kotlinx.coroutines.ensureActive

import kotlin.coroutines.CoroutineContext

/**
 * 写入登录会话后校验会话代际未变化，若节点刷新期间登录已变化则抛出异常。
 */
internal fun PosStaffSession.persistLoginSession(
    database: CoreRoomDatabase,
    session: PosStaffLoginSession,
    context: CoroutineContext,
    generation: Long,
    currentSession: PosStaffLoginSession,
) {
    database.coreKeyValueDao()
        .insertOrReplaceAll(PosStaffSession.toPersistenceEntities(session))
    // A cancelled coroutine throws here, after the write but before the generation check.
    context.ensureActive()
    synchronized(currentLoginSessionLock) {
        check(currentLoginSessionGeneration == generation) {
            "节点刷新期间登录已变化 sessionId=${currentSession.sessionId}"
        }
    }
}
