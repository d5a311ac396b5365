/*
 * Loads per-shop data only while the caller's scope token still matches, and checks the scope
 * after each read so a result for a changed shop is not returned. loadStaffAccounts first restores
 * the offline staff snapshot from shared preferences into StaffLoginMessageCodec's memory
 * snapshot, then returns the logged-in staff accounts.
 */
package com.selvero.xyxpos.core.diningqueue

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec

internal fun readDiningQueueConfig(token: ShopDataScopeToken): DiningQueueConfig? {
    val database = CoreDatabaseManager.getDatabase()
    val config = DiningQueueConfigManager.read(database, token.shopId)
    // The check follows the read, so a shop switch during the lookup is caught before the config
    // is returned.
    ShopDataScope.requireUnchanged(token)
    return config
}

internal fun loadStaffAccounts(token: ShopDataScopeToken) = run {
    restoreStaffSnapshot(token)
    ShopDataScope.requireUnchanged(token)
    PosStaffSession.getLoginStaffAccounts()
}

internal fun readShopOrderFlowSettings(token: ShopDataScopeToken) = run {
    ShopDataScope.requireUnchanged(token)
    ShopOrderFlowSettingsStore.read()
}

private fun restoreStaffSnapshot(token: ShopDataScopeToken) {
    val clearRevision = synchronized(StaffLoginMessageCodec.snapshotLock) {
        // Skips all work when the memory snapshot already belongs to this token; otherwise the
        // clear revision is captured for the comparison at the end.
        if (StaffLoginMessageCodec.memorySnapshot?.first == token) return
        StaffLoginMessageCodec.clearRevision
    }
    val shopId = token.shopId
    val applicationContext = CoreDatabaseManager.applicationContext
        ?: throw IllegalStateException(
            "CoreDatabaseManager \u7f3a\u5c11\u5e94\u7528\u4e0a\u4e0b\u6587\uff0c\u8bf7\u5148\u5728 Application \u4e2d\u8c03\u7528 prepare(context)",
        )
    val raw = applicationContext.getSharedPreferences("pos_staff_account_snapshot", Context.MODE_PRIVATE)
        .getString("accounts_$shopId", null)
        ?.takeUnless { it.isBlank() }
        ?: return
    val result = runCatching {
        // Non-object items are dropped and the rest sorted by id; a parse failure is logged below
        // and yields an empty list, which is still stored.
        val array = JSON.parseArray(raw) ?: JSONArray()
        array.mapNotNull { item -> (item as? JSONObject)?.let { StaffLoginMessageCodec.toPosStaffAccount(it) } }
            .sortedWith(compareBy<PosStaffAccount> { it.id })
    }
    result.exceptionOrNull()?.let {
        Log.w("PosStaffSnapshot", "\u79bb\u7ebf\u5458\u5de5\u5feb\u7167\u89e3\u6790\u5931\u8d25 shopId=$shopId", it)
    }
    val accounts = result.getOrDefault(emptyList())
    // The token check and the revision check both guard the write, and the lock is held only for
    // the comparison and the assignment.
    ShopDataScope.withUnchanged(token) {
        synchronized(StaffLoginMessageCodec.snapshotLock) {
            // A clear since the revision was read makes this snapshot stale.
            if (StaffLoginMessageCodec.clearRevision == clearRevision) {
                StaffLoginMessageCodec.memorySnapshot = token to accounts
            }
        }
    }
}
