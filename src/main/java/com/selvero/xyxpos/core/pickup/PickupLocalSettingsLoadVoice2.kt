/*
 * Loads a shop scope's logged-in staff accounts, refreshing the employee cache when needed and
 * publishing the top bar avatar, and cancels a dispatcher unless its release lock is kept.
 */
package com.selvero.xyxpos.core.pickup

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadStaffAccounts(
    scope: ShopDataScopeToken,
    forKdsTemplate: Boolean
): List<PosStaffAccount> {
    // A KDS template always refreshes; otherwise the snapshot is reused only if it is ready and
    // belongs to this scope.
    if (forKdsTemplate) {
        EmployeeInfoManager.refreshCache(CoreDatabaseManager.database, scope)
    } else {
        val snapshot = EmployeeInfoManager.snapshot
        if (snapshot == null || snapshot.token != scope || !snapshot.ready) {
            EmployeeInfoManager.refreshCache(CoreDatabaseManager.database, scope)
        }
    }
    // The scope is checked again after any refresh, before session data for it is read and
    // published.
    ShopDataScope.requireUnchanged(scope)
    val loginStaffAccounts = PosStaffSession.getLoginStaffAccounts()
    // Uses the live login session's staff, else the stored scoped id; a missing or non-numeric
    // value gives null.
    val selectedStaffId = PosStaffSession.peekCurrentLoginSession()?.staffId
        ?: CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(PosStaffSession.scopedKey("pos.current_staff_id"))
            ?.value
            ?.toLongOrNull()
    PosStaffSession.publishTopBarAvatar(loginStaffAccounts, selectedStaffId)
    return loginStaffAccounts
}

internal fun cancelAuthorizedDispatcher(
    dispatcher: CoreAuthorizedActionDispatcher,
    keepReleaseLock: Boolean
) {
    if (!keepReleaseLock) dispatcher.cancel()
}
