package com.selvero.xyxpos.core.pickup

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on IO. Without a stored entry, the front screen gets defaults and the KDS derives its
 * settings from the front screen.
 */
suspend fun loadVoice(context: Context, forKds: Boolean): PickupScreenConfig = withContext(Dispatchers.IO) {
    val scope = ShopDataScope.captureToken()
    val preferences = PickupLocalSettings.preferences(context)
    val value = preferences.getString(PickupLocalSettings.voiceKey(scope.shopId, forKds), null)
    val stored = if (value != null) {
        PickupJson.screen(value)
    } else if (forKds) {
        // The KDS falls back to the front screen's voice switch in the current app language.
        val templateEnabled = preferences
            .getString(PickupLocalSettings.voiceKey(scope.shopId, false), null)
            ?.let(PickupJson::screen)
            ?.voice == true
        val language = LanguageManager.getCurrentLanguage(context).name
        PickupScreenConfig(
            language = language,
            voice = templateEnabled
        )
    } else {
        PickupScreenConfig()
    }
    // The shared voice config is updated only if the shop scope has not changed since capture; the
    // loaded value is returned either way.
    ShopDataScope.withUnchanged(scope) {
        PickupLocalSettings.voice = stored
    }
    stored
}

suspend fun loadStaffAccounts(
    scope: ShopDataScopeToken,
    forKdsTemplate: Boolean
): List<PosLoginStaffAccount> {
    // The KDS template always refreshes. Otherwise it refreshes only when the snapshot is missing,
    // belongs to another scope, or is not ready.
    if (forKdsTemplate) {
        EmployeeInfoManager.refreshCache(CoreDatabaseManager.database, scope)
    } else {
        val snapshot = EmployeeInfoManager.snapshot
        if (snapshot == null || snapshot.token != scope || !snapshot.ready) {
            EmployeeInfoManager.refreshCache(CoreDatabaseManager.database, scope)
        }
    }
    // The shop must still be the captured one before session state is read.
    ShopDataScope.requireUnchanged(scope)
    val loginStaffAccounts = PosStaffSession.loginStaffAccounts
    // The live session's staff wins; otherwise the persisted id is used, and a non-numeric value
    // becomes null.
    val selectedStaffId = PosStaffSession.peekCurrentLoginSession()?.staffId
        ?: CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(PosStaffSession.scopedKey("pos.current_staff_id"))
            ?.value
            ?.toLongOrNull()
    PosStaffSession.publishTopBarAvatar(loginStaffAccounts, selectedStaffId)
    return loginStaffAccounts
}

fun cancelAuthorizedDispatcher(
    dispatcher: CoreAuthorizedActionDispatcher,
    keepReleaseLock: Boolean
) {
    if (!keepReleaseLock) dispatcher.cancel()
}
