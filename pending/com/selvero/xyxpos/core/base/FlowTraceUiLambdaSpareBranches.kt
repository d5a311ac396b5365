/*
 * Returns one of many no-argument results picked by kind: constants, a millisecond clock reading,
 * network service instances, warning log lines, cache refreshes, mutation recovery workers and a
 * host reservation test. Service kinds build a fresh service from CoreNetwork against the default
 * base URL on each call. Kind 20 is the only body that keeps state. It serves the member promotion
 * list from ShopInfoManager's cache for the current shop, and reloads it from the database under
 * the cache lock when the cache is not loaded or belongs to another shop. Kind 7 always throws,
 * and any kind outside 0 to 28 builds the order detail audit service.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeApiService
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskStatusApiService
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsManageApiService
import com.selvero.xyxpos.core.data.handover.HandoverApiService
import com.selvero.xyxpos.core.data.member.MemberApiService
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.H5OrderNotificationRemoteRepository
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderDetailAuditApiService
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataApiService
import com.selvero.xyxpos.core.data.realdata.RealDataSyncStateStore
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.data.order.MutationRecoveryWorker

/** 按 [kind] 分派的无参回调。 */
class FlowTraceUiLambdaSpareBranches(
    private val kind: Int
) : () -> Any? {

    /**
     * A return inside a branch leaves invoke directly with the cached or freshly loaded promotion
     * list.
     */
    override fun invoke(): Any? { return when (kind) {
        0 -> { null }
        // Milliseconds derived from System.nanoTime, a monotonic clock suited to measuring
        // intervals rather than telling wall-clock time.
        1 -> { System.nanoTime() / 1_000_000 }
        2 -> { Unit }
        // Each call builds a new service instance; nothing here caches it.
        3 -> { CoreNetwork.createService(ShopBusinessTimeApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        4 -> { Unit }
        // An empty block evaluates to Unit, the same result as the kinds that return Unit
        // explicitly.
        5 -> {  }
        6 -> { CoreNetwork.createService(DeskStatusApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        // Always throws IllegalStateException with this message, so a caller choosing this kind
        // never receives a value.
        7 -> { error("套餐内菜品身份无效") }
        8 -> { Unit }
        9 -> { CoreNetwork.createService(GoodsManageApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        10 -> {
            // Logs a warning under the GoodsStatus tag and returns Unit; nothing is retried here.
            CoreLogger.w("GoodsStatus", "商品状态发布本轮结束，待下次真实恢复继续")
            Unit
        }
        11 -> {
            // Refills the goods cache from the current database for the current shop scope token,
            // passing false as the third argument.
            GoodsInfoManager.prepareCache(CoreDatabaseManager.getDatabase(), ShopDataScope.captureToken(), false)
            Unit
        }
        12 -> {
            OrderSyncBridge.notifyMasterDataImported()
            Unit
        }
        13 -> {
            // The steps run in order: the real-data service is created, the goods snapshot task is
            // invalidated, the goods cache is refilled and the master-data import is announced.
            // The created service is then discarded and Unit is returned.
            CoreNetwork.createService(RealDataApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl).also { RealDataSyncStateStore.invalidateTaskSnapshot(RealDataSyncTask.GOODS_DATA, "goods_status_committed") }.also { GoodsInfoManager.prepareCache(CoreDatabaseManager.getDatabase(), ShopDataScope.captureToken(), false) }.also { OrderSyncBridge.notifyMasterDataImported() }
            Unit
        }
        14 -> {
            CoreLogger.w("mHandover", "交班发布恢复本轮结束，待下次真实恢复继续")
            Unit
        }
        // Kinds 15 and 17 both build the handover service.
        15 -> { CoreNetwork.createService(HandoverApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        16 -> {
            CoreLogger.w("mHandover", "交班上报本轮耗尽，等待下一次恢复")
            Unit
        }
        17 -> { CoreNetwork.createService(HandoverApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        18 -> {
            CoreLogger.w("ShiftCash", "钱箱发布本轮结束，待下次真实恢复继续")
            Unit
        }
        19 -> { CoreNetwork.createService(MemberApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        20 -> {
            // Throws from requireCurrentShopId if no shop is current, before the cache is read.
            val currentShopId = ShopDataScope.requireCurrentShopId()
            // Fast path without the lock: the cache is reused only when it is marked loaded for
            // this same shop. A cache loaded for shop 7 while shop 8 is current falls through and
            // reloads.
            if (ShopInfoManager.promotionCacheLoaded && ShopInfoManager.promotionCacheShopId == currentShopId) {
                return ShopInfoManager.promotionCache
            }
            synchronized(ShopInfoManager.promotionCacheLock) {
                // Checked again under the lock, so a thread that waited while another loaded the
                // same shop returns that result instead of querying again.
                if (ShopInfoManager.promotionCacheLoaded &&
                    ShopInfoManager.promotionCacheShopId == currentShopId
                ) {
                    return ShopInfoManager.promotionCache
                }
                // Rows are read for the current shop and each is converted with
                // toMemberPromotionEntity.
                val daoPromotions = CoreDatabaseManager.getDatabase().memRechargeSettingDao().getAll(currentShopId).map { entity ->
                    ShopInfoManager.toMemberPromotionEntity(entity)
                }
                // Only promotions with a true status are kept, ordered by costCash ascending;
                // costs 100, 50, 200 come out as 50, 100, 200.
                val activePromotions = daoPromotions
                    .filter { it.status }
                    .sortedBy { it.costCash }
                // The list and its shop id are stored before the loaded flag is set. The state
                // flow is updated last, so observers receive the same list the cache now holds.
                ShopInfoManager.promotionCache = activePromotions
                ShopInfoManager.promotionCacheShopId = currentShopId
                ShopInfoManager.promotionCacheLoaded = true
                ShopInfoManager._promotionState.value = activePromotions
                return activePromotions
            }
        }
        21 -> { CoreNetwork.createService(MemberApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        // Kinds 22 and 23 build recovery workers over the same scope. Kind 22 uses the offline
        // recovery block and kind 23 the regular one, each with its own settings and KDS action
        // arguments.
        22 -> { MutationRecoveryWorker(ConfirmedLocalMutation.scope, ConfirmedLocalMutation.offlineRecoveryWorkerBlock(4), ConfirmedLocalMutation.settingScreenAction(3), ConfirmedLocalMutation.kdsStateStoreAction(8)) }
        23 -> { MutationRecoveryWorker(ConfirmedLocalMutation.scope, ConfirmedLocalMutation.recoveryWorkerBlock(4), ConfirmedLocalMutation.settingScreenAction(2), ConfirmedLocalMutation.kdsStateStoreAction(7)) }
        24 -> { Unit }
        25 -> { CoreNetwork.createService(H5OrderNotificationRemoteRepository.Api::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
        26 -> { Unit }
        // A null isReserved callback counts as not reserved.
        27 -> { MasterBusinessHandoff.isReserved?.invoke() == true }
        28 -> { Unit }
        else -> { CoreNetwork.createService(OrderDetailAuditApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl) }
    } }
}
