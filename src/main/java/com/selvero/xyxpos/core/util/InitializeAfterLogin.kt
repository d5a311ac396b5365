package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 登录后初始化当前店铺作用域。 */
suspend fun OrderUtil.initializeAfterLogin(shouldCheckQuotaUpgrade: Boolean = false) {
    // The current shop's scope token; no quota check of any form stands in this build, so the
    // flag has nothing to switch.
    val initializationToken = ShopDataScope.captureToken()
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

/**
 * Runtime state set up once a shop is logged in: the order cache starts over for the token's shop
 * and the table snapshot is applied under the same token.
 */
internal object CorePosAndroidRuntime {
    fun initializeAfterLogin(initializationToken: ShopDataScopeToken) {
        synchronized(OrderUtil.cacheLock) {
            OrderUtil.resetCacheLocked(0L)
            OrderUtil.cachedShopId = initializationToken.shopId
        }
        OrderUtil.applyTableSnapshotAfterLogin(initializationToken, initializationToken.shopId)
    }
}

/** Date part (yyyy-MM-dd) of the newest open time among the snapshot's active desk records; null without any. */
internal val LocalTableOrderSnapshot.seqSeedDate: String?
    get() = activeRecordMap.values.mapNotNull { it.createTime?.takeIf { time -> time.length >= 10 }?.take(10) }.maxOrNull()

/** How many of the snapshot's active desk records were opened on [seqSeedDate]: the day's count so far. */
internal val LocalTableOrderSnapshot.dailySeqSeedMax: Int
    get() {
        val seedDate = seqSeedDate ?: return 0
        return activeRecordMap.values.count { it.createTime?.startsWith(seedDate) == true }
    }
