package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.DeskInfoUtil
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine body the shrinker merged into AdMainActivity's onResume lambda class. Built with a
 * database and a flag (CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot): publishes the local
 * business snapshot from [first], the shop caches (shop, payment methods, promotions, notes), the
 * login staff and the desk snapshot, each for the shop scope captured at the start. The flag is
 * true after the whole database was replaced, so the staff list is read again rather than reused.
 */
class AdMainActivityOnResume(
    private val first: Any?,
    private val second: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    constructor(database: CoreRoomDatabase, reload: Boolean) : this(database, reload, 0)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val database = first as CoreRoomDatabase
                val reload = second as Boolean
                val token = ShopDataScope.captureTokenOrNull() ?: return
                ShopInfoManager.refreshCacheFromDatabase(database)
                ShopDataScope.requireUnchanged(token)
                PosStaffSession.loadLoginStaffAccounts(reload)
                ShopDataScope.requireUnchanged(token)
                DeskInfoUtil.loadDeskAreasBlocking()
                ShopDataScope.requireUnchanged(token)
            }
        }
    }
}
