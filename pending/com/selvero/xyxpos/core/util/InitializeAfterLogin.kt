package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 登录后初始化当前店铺作用域。 */
suspend fun OrderUtil.initializeAfterLogin(shouldCheckQuotaUpgrade: Boolean = false) {
    // Quota debt is never loaded here; only the quota-upgrade check is configurable.
    val initializationToken = ShopDataScope.activateCurrent(
        loadQuotaDebtOnStartup = false,
        shouldCheckQuotaUpgrade = shouldCheckQuotaUpgrade
    )
    // The runtime is initialized with the token from this activation so later scope checks compare
    // against it.
    CorePosAndroidRuntime.initializeAfterLogin(initializationToken)
}

/** 加载桌台快照，仅在店铺作用域未变化时应用到当前店铺 */
internal fun OrderUtil.applyTableSnapshotAfterLogin(initializationToken: ShopDataScopeToken, requestShopId: Long) {
    // The snapshot is read outside the scope guard; only applying the seed is guarded.
    val snapshot = repository.loadTableSnapshot()
    ShopDataScope.withUnchanged(initializationToken) {
        val seqCounterSeed = snapshot.seqSeedDate to snapshot.dailySeqSeedMax
        DeskInfoUtil.initializeDailySeqCounterSeed(requestShopId, seqCounterSeed.first, seqCounterSeed.second)
    }
}
