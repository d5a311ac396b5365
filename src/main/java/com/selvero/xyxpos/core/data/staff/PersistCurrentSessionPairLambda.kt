/*
 * Reads the current login session and its generation under one lock, so both values match for a
 * later generation check.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 取得当前登录会话及其代际；会话已清空或已被其他会话替换时抛出异常。
 */
internal fun PosStaffSession.captureCurrentLoginSession(
    session: PosStaffLoginSession,
    token: ShopDataScopeToken
): Pair<PosStaffLoginSession, Long> = synchronized(currentLoginSessionLock) {
    val currentSession = getCachedCurrentLoginSession()
        ?: throw IllegalStateException("登录会话已清空 sessionId=${session.sessionId}")
    // A different sessionId, or a shop other than the token's shop, means the caller holds a stale
    // session.
    check(
        currentSession.sessionId.equals(session.sessionId) &&
            currentSession.shopId == token.shopId
    ) {
        "登录会话已被更新，拒绝持久化旧会话 sessionId=${session.sessionId}"
    }
    currentSession to currentLoginSessionGeneration
}
