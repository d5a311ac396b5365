/*
 * Sends one membership payload to several targets in parallel on the IO dispatcher and returns, in
 * input order, the targets whose send succeeded.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 在 IO 调度器上并发向各目标发送成员关系载荷，并收集非空结果。
 *
 * @param targets 目标设备。
 * @param expectedShopToken 进入同步服务边界前绑定的会话门票。
 * @return 各目标发送后返回的非空结果。
 */
private suspend fun OrderSyncTaskService.dispatchDeviceMembershipSucceeded(
    targets: List<String>,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    payload: SyncPayload
): List<String> = coroutineScope {
    // Every send starts before any is awaited; coroutineScope cancels the remaining sends if one
    // throws.
    targets.map { target ->
        async(Dispatchers.IO) {
            requireMembershipRuntime(manager, expectedShopToken)
            // A false send becomes null and filterNotNull drops it: targets [a, b] with b failing
            // yield [a].
            target.takeIf { manager.sendDeviceMembership(it, payload) }
        }
    }.map { sending ->
        sending.await()
    }.filterNotNull()
}
