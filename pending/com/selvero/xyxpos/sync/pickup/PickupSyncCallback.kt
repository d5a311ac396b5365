/*
 * Guards pickup-host requests and stores received pickup facts. An Origin keeps the distribution
 * snapshot seen when a request began. requireHost rejects it once that snapshot stops being the
 * host's or no longer equals the runtime's current one. factPersister returns a callback that
 * stores each fact as JSON under a shop and order key.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupFact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * 叫号主机边界校验与叫号事实持久化。
 */
object PickupSyncCallback {
    class Origin internal constructor(val snapshot: MasterDataDistributionSnapshot) {
        val token: ShopDataScopeToken = snapshot.token
        val isHost: Boolean get() = snapshot.isHost
    }
    internal fun requireHost(origin: Origin) {
        // Any change to the current snapshot fails this check, even while still host, and require
        // throws IllegalArgumentException.
        require(origin.isHost && origin.snapshot == MasterDataRuntime.distributionSnapshot(origin.token)) {
            "叫号主机边界已变化，已阻止旧主机请求"
        }
    }
    /**
     * runBlocking makes the caller wait until the insert finishes.
     */
    private fun persist(origin:Origin,dedupe:String,payload:String){ val db=CoreDatabaseManager.getDatabase(); val row=CoreSyncDedupe(dedupe,origin.token.shopId,PickupCommand.SYNC_CHANNEL,"","", "", payload,"",0,4,""); runBlocking(Dispatchers.IO){ db.coreSyncDedupeDao().insert(row) } }
    /** 按命令的订单号保存收到的叫号事实。 */
    internal fun factPersister(origin:Origin,command:PickupCommand): (PickupFact) -> Unit = {
        persist(origin,"pickup_fact:${origin.token.shopId}:${command.orderId}",JSON.toJSONString(it))
    }
}
